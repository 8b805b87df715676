package com.cisco.jabber.jcf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the engine's call service (service id 100001) and what stands behind it: the call
 * server (its links in StandInServer), the remote party, two cameras (front first) and the video
 * licence server, which always refuses. All methods are called on the main thread. Callbacks are
 * queued on the dispatcher (ServiceFactory); timed steps (server contact, answer, auto-call, share
 * start and end, frame ticks) run from a main-looper Handler, so the main looper's clock drives them.
 * getCallState() and getSentDTMF() change when their notice is pumped, so each notice reads its own
 * value; the other getters change at once.
 */
public class JGCall {
    private static final long ANSWER_DELAY_MS = 1500;
    private static final long FRAME_INTERVAL_MS = 80;
    private static final int SELF_WIDTH = 640;
    private static final int SELF_HEIGHT = 480;
    private static final int REMOTE_WIDTH = 1280;
    private static final int REMOTE_HEIGHT = 720;
    private static final int SHARE_WIDTH = 1920;
    private static final int SHARE_HEIGHT = 1080;
    // Audio goes in 20 ms packets of 160 bytes (PCMU), four to a frame interval.
    private static final int AUDIO_PACKETS_PER_FRAME = 4;
    private static final int AUDIO_PACKET_BYTES = 160;

    private final InvalidCertificateHandler mCertificateHandler;
    private final List<JGCallObserver> mObservers = new CopyOnWriteArrayList<JGCallObserver>();
    private final List<JGAutoCallCallback> mAutoCallCallbacks = new CopyOnWriteArrayList<JGAutoCallCallback>();
    private Handler mHandler;
    // Counts setFullServerUrl calls, so that a late certificate answer for an older link is ignored.
    private int mSession;

    private String mFullServerUrl;
    private String mClientType;
    private String mClientId;
    private String mHost;
    private StandInServer.Link mLink;
    private boolean mServerReached;
    private String mServerVersion = "";
    private boolean mVideoControlEnabled = true;

    private JGCallState mCallState = JGCallState.NotInitialized;
    private JGCallState mReportedCallState = JGCallState.NotInitialized;
    private List<JabberCRestWaitEvent> mLastEvents = new ArrayList<JabberCRestWaitEvent>();
    private String mSentDTMF = "";
    private String mRemoteDisplayName = "";
    private boolean mVideoIn;
    private boolean mRemotePresoActive;
    private String mCallerName;
    private JGNetworkStatus mNetworkStatus = JGNetworkStatus.Online;

    private JGMuteState mAudioOut = JGMuteState.Unmuted;
    private JGMuteState mVideoOut = JGMuteState.Unmuted;
    private boolean mFrontCamera = true;
    private boolean mSelfView;
    private JGOrientation mOrientation = JGOrientation.Unknown;
    private boolean mVideoLicenseActivated;

    private JGRenderSink mSelfSink;
    private JGRenderSink mRemoteSink;
    private JGRenderSink mRemotePresoSink;
    private JGVideoLayout mSelfLayout = JGVideoLayout.I420;
    private JGVideoLayout mRemoteLayout = JGVideoLayout.I420;
    private JGVideoLayout mRemotePresoLayout = JGVideoLayout.I420;
    private boolean mTicking;

    // The call's counters; mConnectedAt is 0 until the call connects, mMediaEndedAt until it ends.
    private long mConnectedAt;
    private long mShareStartedAt;
    private long mMediaEndedAt;
    private int mSentFrames;
    private int mReceivedFrames;
    private int mShareFrames;
    private int mSentAudioPackets;
    private int mReceivedAudioPackets;

    private final Runnable mAnswer = new Runnable() {
        @Override
        public void run() {
            answer();
        }
    };

    private final Runnable mAutoCall = new Runnable() {
        @Override
        public void run() {
            notifyAutoCallCallbacks(JGAutoCallCallback::onAutoCallExecuted);
            startCall();
        }
    };

    private final Runnable mShareStart = new Runnable() {
        @Override
        public void run() {
            mRemotePresoActive = true;
            mShareStartedAt = SystemClock.uptimeMillis();
            notifyObservers(JGCallObserver::OnRemotePresoVideoActiveChanged);
            updateMedia();
            if (mLink.shareEndSecs > mLink.shareSecs) {
                handler().postDelayed(mShareEnd, (mLink.shareEndSecs - mLink.shareSecs) * 1000L);
            }
        }
    };

    private final Runnable mShareEnd = new Runnable() {
        @Override
        public void run() {
            mRemotePresoActive = false;
            notifyObservers(JGCallObserver::OnRemotePresoVideoActiveChanged);
        }
    };

    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            deliverFrames();
        }
    };

    JGCall(InvalidCertificateHandler certificateHandler) {
        mCertificateHandler = certificateHandler;
    }

    public void addObserver(JGCallObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(JGCallObserver observer) {
        mObservers.remove(observer);
    }

    public void registerAutoCallCallback(JGAutoCallCallback callback) {
        if (!mAutoCallCallbacks.contains(callback)) {
            mAutoCallCallbacks.add(callback);
        }
    }

    public void unregisterAutoCallCallback(JGAutoCallCallback callback) {
        mAutoCallCallbacks.remove(callback);
    }

    /**
     * Starts a new session for the link jabberguest://server?uri=...: everything of the previous
     * link is dropped, and the server is reached on the next main-looper turn.
     */
    public void setFullServerUrl(String fullServerUrl) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler(Looper.getMainLooper());
        mSession++;

        mFullServerUrl = fullServerUrl;
        Uri uri = Uri.parse(fullServerUrl);
        mHost = uri.getHost();
        mLink = StandInServer.link(uri.isHierarchical() ? uri.getQueryParameter("uri") : null);
        mServerReached = false;
        mServerVersion = "";
        mVideoControlEnabled = true;
        mCallState = JGCallState.Disconnected;
        mReportedCallState = JGCallState.Disconnected;
        mLastEvents = new ArrayList<JabberCRestWaitEvent>();
        mSentDTMF = "";
        mRemoteDisplayName = "";
        mVideoIn = false;
        mRemotePresoActive = false;
        mAudioOut = JGMuteState.Unmuted;
        mVideoOut = JGMuteState.Unmuted;
        mFrontCamera = true;
        mSelfView = false;
        mTicking = false;
        resetCounters();

        notifyObservers(JGCallObserver::OnFullServerUrlChanged);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reachServer();
            }
        });
    }

    public void setClientType(String clientType) {
        mClientType = clientType;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public JGCallState getCallState() {
        return mReportedCallState;
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    public boolean getVideoControlEnabled() {
        return mVideoControlEnabled;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    public void setCustomizedCallerName(String callerName) {
        mCallerName = callerName;
    }

    public void setOrientation(JGOrientation orientation) {
        mOrientation = orientation;
    }

    public void updateNetworkStatus(JGNetworkStatus status) {
        mNetworkStatus = status;
        if (status == JGNetworkStatus.Offline
                && (mCallState == JGCallState.Connecting || mCallState == JGCallState.Connected)) {
            fail(new JabberCRestWaitError(JabberCRestErrorCategory.NET_ERROR, 0, "Network offline"));
        }
    }

    public void cancelAutoCallAfterSecs() {
        handler().removeCallbacks(mAutoCall);
    }

    /**
     * Connecting now; the remote party answers ANSWER_DELAY_MS later, or the call fails then with the
     * link's error.
     */
    public void startCall() {
        if (mCallState != JGCallState.Disconnected) {
            return;
        }
        handler().removeCallbacks(mAutoCall);
        resetCounters();
        setCallState(JGCallState.Connecting);
        handler().postDelayed(mAnswer, ANSWER_DELAY_MS);
    }

    public void endCall() {
        if (mCallState != JGCallState.Connecting && mCallState != JGCallState.Connected) {
            return;
        }
        setCallState(JGCallState.Disconnecting);
        hangUp();
        setCallState(JGCallState.Disconnected);
    }

    public void sendDTMF(final String digits) {
        if (mCallState != JGCallState.Connected || digits == null) {
            return;
        }
        ServiceFactory.getInstance().queueDispatcherTask(new Runnable() {
            @Override
            public void run() {
                mSentDTMF = digits;
                for (JGCallObserver observer : mObservers) {
                    observer.OnSentDTMFChanged();
                }
            }
        });
    }

    public String getSentDTMF() {
        return mSentDTMF;
    }

    public void muteAudioOut(boolean mute) {
        JGMuteState state = mute ? JGMuteState.Muted : JGMuteState.Unmuted;
        if (state != mAudioOut) {
            mAudioOut = state;
            notifyObservers(JGCallObserver::OnAudioOutMuteStateChanged);
        }
    }

    public JGMuteState getAudioOutMuteState() {
        return mAudioOut;
    }

    public boolean getAudioOutMuted() {
        return mAudioOut == JGMuteState.Muted;
    }

    public void muteVideoOut(boolean mute) {
        JGMuteState state = mute ? JGMuteState.Muted : JGMuteState.Unmuted;
        if (state != mVideoOut) {
            mVideoOut = state;
            notifyObservers(JGCallObserver::OnVideoOutMuteStateChanged);
            updateMedia();
        }
    }

    public JGMuteState getVideoOutMuteState() {
        return mVideoOut;
    }

    public boolean getVideoOutMuted() {
        return mVideoOut == JGMuteState.Muted;
    }

    public boolean getVideoInUnmuted() {
        return mVideoIn;
    }

    public boolean getRemotePresoVideoActive() {
        return mRemotePresoActive;
    }

    public boolean getSelfVideoActive() {
        return mSelfView && mVideoOut == JGMuteState.Unmuted;
    }

    public boolean getCanSwitchCamera() {
        return true;
    }

    public boolean getIsFrontCamera() {
        return mFrontCamera;
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
        notifyObservers(JGCallObserver::OnCameraSwitchedChanged);
    }

    public void startSelfView() {
        mSelfView = true;
        updateMedia();
    }

    public void stopSelfView() {
        mSelfView = false;
        updateMedia();
    }

    public void setSelfRenderSink(JGRenderSink sink, JGVideoLayout layout) {
        mSelfSink = sink;
        mSelfLayout = layout;
    }

    public void setRemoteRenderSink(JGRenderSink sink, JGVideoLayout layout) {
        mRemoteSink = sink;
        mRemoteLayout = layout;
    }

    public void setRemotePresoRenderSink(JGRenderSink sink, JGVideoLayout layout) {
        mRemotePresoSink = sink;
        mRemotePresoLayout = layout;
    }

    /**
     * Asks the licence server stand-in, which always refuses: the licence stays off and, as nothing
     * changed, no notice is sent.
     */
    public void activateVideoLicense() {
        mVideoLicenseActivated = false;
    }

    public boolean getVideoLicenseActivated() {
        return mVideoLicenseActivated;
    }

    public JGAudioStatistics getAudioStatistics() {
        if (mConnectedAt == 0) {
            return null;
        }
        long elapsed = elapsedSince(mConnectedAt);
        JGAudioStatistics statistics = new JGAudioStatistics();
        statistics.receiveCodec = JGCodecStatistics.AUDIO;
        statistics.transmitCodec = JGCodecStatistics.AUDIO;
        statistics.receivedPackets = mReceivedAudioPackets;
        statistics.sentPackets = mSentAudioPackets;
        statistics.receiveBitrate = bitsPerSecond((long) mReceivedAudioPackets * AUDIO_PACKET_BYTES, elapsed);
        statistics.transmitBitrate = bitsPerSecond((long) mSentAudioPackets * AUDIO_PACKET_BYTES, elapsed);
        return statistics;
    }

    public JGVideoStatistics getVideoStatistics() {
        if (mConnectedAt == 0) {
            return null;
        }
        long elapsed = elapsedSince(mConnectedAt);
        JGVideoStatistics statistics = new JGVideoStatistics();
        statistics.receiveCodec = JGCodecStatistics.VIDEO;
        statistics.transmitCodec = JGCodecStatistics.VIDEO;
        statistics.receivedPackets = mReceivedFrames;
        statistics.sentPackets = mSentFrames;
        statistics.receiveBitrate = bitsPerSecond((long) mReceivedFrames * frameBytes(REMOTE_WIDTH, REMOTE_HEIGHT), elapsed);
        statistics.transmitBitrate = bitsPerSecond((long) mSentFrames * frameBytes(SELF_WIDTH, SELF_HEIGHT), elapsed);
        statistics.receivedFramesPerSecond = mReceivedFrames * 1000f / elapsed;
        statistics.transmittedFramesPerSecond = mSentFrames * 1000f / elapsed;
        statistics.receiveFrameWidth = REMOTE_WIDTH;
        statistics.receiveFrameHeight = REMOTE_HEIGHT;
        statistics.transmitFrameWidth = SELF_WIDTH;
        statistics.transmitFrameHeight = SELF_HEIGHT;
        return statistics;
    }

    public JGVideoStatistics getShareStatistics() {
        if (mShareStartedAt == 0) {
            return null;
        }
        long elapsed = elapsedSince(mShareStartedAt);
        JGVideoStatistics statistics = new JGVideoStatistics();
        statistics.receiveCodec = JGCodecStatistics.VIDEO;
        statistics.receivedPackets = mShareFrames;
        statistics.receiveBitrate = bitsPerSecond((long) mShareFrames * frameBytes(SHARE_WIDTH, SHARE_HEIGHT), elapsed);
        statistics.receivedFramesPerSecond = mShareFrames * 1000f / elapsed;
        statistics.receiveFrameWidth = SHARE_WIDTH;
        statistics.receiveFrameHeight = SHARE_HEIGHT;
        return statistics;
    }

    private Handler handler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /**
     * The server presents its certificate if the table says so; its configuration comes once the
     * certificate may be used.
     */
    private void reachServer() {
        final int session = mSession;
        if (StandInServer.presentsSelfSignedCertificate(mHost)) {
            mCertificateHandler.checkServerCertificate(mHost, new Runnable() {
                @Override
                public void run() {
                    if (session == mSession) {
                        prepareServerConfiguration();
                    }
                }
            });
        } else {
            prepareServerConfiguration();
        }
    }

    private void prepareServerConfiguration() {
        mServerReached = true;
        mServerVersion = StandInServer.version();
        notifyObservers(JGCallObserver::OnServerVersionChanged);
        mVideoControlEnabled = mLink.videoControl;
        notifyObservers(JGCallObserver::OnVideoControlEnabledChanged);
        notifyAutoCallCallbacks(JGAutoCallCallback::onServerConfigurationPrepared);
        if (mLink.autoCallSecs >= 0) {
            final int secs = mLink.autoCallSecs;
            notifyAutoCallCallbacks(callback -> callback.onAutoCallPrepared(secs));
            handler().postDelayed(mAutoCall, secs * 1000L);
        }
    }

    private void answer() {
        if (!mServerReached) {
            fail(new JabberCRestWaitError(JabberCRestErrorCategory.HTTP_ERROR, 0, "Server not reached: " + mHost));
        } else if (mLink.error != null) {
            fail(mLink.error);
        } else {
            mConnectedAt = SystemClock.uptimeMillis();
            setCallState(JGCallState.Connected);
            mVideoIn = true;
            notifyObservers(JGCallObserver::OnVideoInMuteStateChanged);
            mRemoteDisplayName = mLink.name;
            notifyObservers(JGCallObserver::OnRemoteDisplayNameChanged);
            if (mLink.shareSecs >= 0) {
                handler().postDelayed(mShareStart, mLink.shareSecs * 1000L);
            }
            updateMedia();
        }
    }

    /**
     * The call ends with an "error" event, then Disconnecting and Disconnected, as endCall does.
     */
    private void fail(JabberCRestWaitError error) {
        hangUp();
        final List<JabberCRestWaitEvent> current =
                Collections.singletonList(new JabberCRestWaitEvent("error", error));
        final List<JabberCRestWaitEvent> last = mLastEvents;
        mLastEvents = current;
        notifyObservers(observer -> observer.OnEventChanged(current, last));
        setCallState(JGCallState.Disconnecting);
        setCallState(JGCallState.Disconnected);
    }

    /**
     * The remote side goes away: pending steps are dropped and its video and share stop.
     */
    private void hangUp() {
        handler().removeCallbacks(mAnswer);
        handler().removeCallbacks(mShareStart);
        handler().removeCallbacks(mShareEnd);
        if (mConnectedAt != 0 && mMediaEndedAt == 0) {
            mMediaEndedAt = SystemClock.uptimeMillis();
        }
        if (mRemotePresoActive) {
            mRemotePresoActive = false;
            notifyObservers(JGCallObserver::OnRemotePresoVideoActiveChanged);
        }
        if (mVideoIn) {
            mVideoIn = false;
            notifyObservers(JGCallObserver::OnVideoInMuteStateChanged);
        }
        // The state leaves Connected right after this, which stops the remote frames.
        mCallState = JGCallState.Disconnecting;
        updateMedia();
    }

    private void setCallState(final JGCallState state) {
        mCallState = state;
        ServiceFactory.getInstance().queueDispatcherTask(new Runnable() {
            @Override
            public void run() {
                mReportedCallState = state;
                for (JGCallObserver observer : mObservers) {
                    observer.OnCallStateChanged();
                }
            }
        });
    }

    /**
     * Frames flow while the self view runs with video unmuted, or while connected.
     */
    private void updateMedia() {
        boolean flowing = getSelfVideoActive() || mCallState == JGCallState.Connected;
        if (flowing && !mTicking) {
            mTicking = true;
            handler().postDelayed(mFrameTick, FRAME_INTERVAL_MS);
        } else if (!flowing && mTicking) {
            mTicking = false;
            handler().removeCallbacks(mFrameTick);
        }
    }

    private void deliverFrames() {
        boolean self = getSelfVideoActive();
        boolean connected = mCallState == JGCallState.Connected;
        if (self) {
            render(mSelfSink, JGRenderType.Self, mSelfLayout, SELF_WIDTH, SELF_HEIGHT);
        }
        if (connected) {
            if (mVideoOut == JGMuteState.Unmuted) {
                mSentFrames++;
            }
            if (mAudioOut == JGMuteState.Unmuted) {
                mSentAudioPackets += AUDIO_PACKETS_PER_FRAME;
            }
            mReceivedAudioPackets += AUDIO_PACKETS_PER_FRAME;
            if (mVideoIn) {
                mReceivedFrames++;
                render(mRemoteSink, JGRenderType.Remote, mRemoteLayout, REMOTE_WIDTH, REMOTE_HEIGHT);
            }
            if (mRemotePresoActive) {
                mShareFrames++;
                render(mRemotePresoSink, JGRenderType.RemotePreso, mRemotePresoLayout, SHARE_WIDTH, SHARE_HEIGHT);
            }
        }
        if (self || connected) {
            handler().postDelayed(mFrameTick, FRAME_INTERVAL_MS);
        } else {
            mTicking = false;
        }
    }

    /**
     * An I420 frame of the given size at a made-up address: the renderer stand-in reads no memory.
     */
    private static void render(JGRenderSink sink, JGRenderType type, JGVideoLayout layout, int width, int height) {
        if (sink != null) {
            sink.render(type, layout == null ? JGVideoLayout.I420 : layout, width, height, 0, 0, height - 1, width - 1,
                    0L, frameBytes(width, height));
        }
    }

    private static int frameBytes(int width, int height) {
        return width * height * 3 / 2;
    }

    private static int bitsPerSecond(long bytes, long elapsedMs) {
        return (int) (bytes * 8 * 1000 / elapsedMs);
    }

    private long elapsedSince(long start) {
        long end = mMediaEndedAt != 0 ? mMediaEndedAt : SystemClock.uptimeMillis();
        return Math.max(1, end - start);
    }

    private void resetCounters() {
        mConnectedAt = 0;
        mShareStartedAt = 0;
        mMediaEndedAt = 0;
        mSentFrames = 0;
        mReceivedFrames = 0;
        mShareFrames = 0;
        mSentAudioPackets = 0;
        mReceivedAudioPackets = 0;
    }

    private void notifyObservers(final Consumer<JGCallObserver> notice) {
        ServiceFactory.getInstance().queueDispatcherTask(new Runnable() {
            @Override
            public void run() {
                for (JGCallObserver observer : mObservers) {
                    notice.accept(observer);
                }
            }
        });
    }

    private void notifyAutoCallCallbacks(final Consumer<JGAutoCallCallback> notice) {
        ServiceFactory.getInstance().queueDispatcherTask(new Runnable() {
            @Override
            public void run() {
                for (JGAutoCallCallback callback : mAutoCallCallbacks) {
                    notice.accept(callback);
                }
            }
        });
    }
}
