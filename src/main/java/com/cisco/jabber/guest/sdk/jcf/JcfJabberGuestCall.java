/*
 * Connects the SDK's JabberGuestCall API to a native JGCall service obtained from ServiceFactory.
 * Public methods require the main thread and forward to mService. The anonymous JGCallObserver,
 * JGAutoCallCallback and InvalidCertificateCallback turn service notifications back into state
 * changes and published events. The private constructor, reached through createInstance, finishes
 * the current JcfJabberGuestCall instance if there is one, then wires observers, render sinks,
 * client identity and network monitoring; end() later unregisters the network receiver and
 * finish() detaches the service callbacks. Starting a call or the self view can first show a video
 * licence dialog, or defer it while a certificate decision is pending, and a one-shot callback
 * resumes the blocked action once the licence becomes active.
 */
package com.cisco.jabber.guest.sdk.jcf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cisco.jabber.app.cert.CertValidation;
import com.cisco.jabber.guest.api.CSFLogHelper;
import com.cisco.jabber.guest.api.RenderSink;
import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;
import com.cisco.jabber.guest.sdk.RenderCallbacks;
import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.AcceptInvalidCertOption;
import com.cisco.jabber.jcf.InvalidCertReason;
import com.cisco.jabber.jcf.InvalidCertificateCallback;
import com.cisco.jabber.jcf.InvalidCertificateCallbackResponse;
import com.cisco.jabber.jcf.InvalidCertificateHandler;
import com.cisco.jabber.jcf.JGAudioStatistics;
import com.cisco.jabber.jcf.JGAutoCallCallback;
import com.cisco.jabber.jcf.JGCall;
import com.cisco.jabber.jcf.JGCallObserver;
import com.cisco.jabber.jcf.JGCodecStatistics;
import com.cisco.jabber.jcf.JGMuteState;
import com.cisco.jabber.jcf.JGNetworkStatus;
import com.cisco.jabber.jcf.JGOrientation;
import com.cisco.jabber.jcf.JGVideoLayout;
import com.cisco.jabber.jcf.JGVideoStatistics;
import com.cisco.jabber.jcf.JabberCRestErrorCategory;
import com.cisco.jabber.jcf.JabberCRestWaitError;
import com.cisco.jabber.jcf.JabberCRestWaitEvent;
import com.cisco.jabber.jcf.JcfJniHelper;
import com.cisco.jabber.jcf.ServiceFactory;
import com.cisco.jabber.jcf.SystemService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class JcfJabberGuestCall extends JabberGuestCall {
    private static final String TAG = "JabberGuestSDK";
    private static final boolean ATTACH_DEBUGGER = false;
    /**
     * The self, remote and remote share render sinks are all handed to the service with this
     * single frame layout.
     */
    private static final JGVideoLayout RENDER_SINK_LAYOUT = JGVideoLayout.I420;
    /**
     * Static, so it outlives the call object; start() and setSelfTextureView() fall back to it
     * once end() has nulled mApplicationContext, and createVideoLicenseDlg() casts it to Activity.
     */
    private static Context mRecentActiveViewContext = null; // Most recently registered view context, used to show dialogs.

    /**
     * The three sinks live as long as the call; the texture-view setters only swap the view and
     * listener on them and then re-attach them to the service.
     */
    private final RenderSink mRemoteRenderSink = new RenderSink();
    private final RenderSink mSelfRenderSink = new RenderSink();
    private final RenderSink mRemoteScreenShareRenderSink = new RenderSink();
    /**
     * Held from OnInvalidCert until acceptInvalidCertificate() or rejectInvalidCertificate()
     * answers it; both set it back to null, so only the first answer reaches the native layer and
     * a repeat call does nothing.
     */
    private static InvalidCertificateCallbackResponse mJCFInvalidCertCallbackResponse = null;
    /**
     * Last dialog shown by createVideoLicenseDlg(); OnVideoLicenseActivatedChanged dismisses it
     * once the service reports the licence active.
     */
    protected VideoLicenseActivateDialog mVideoLicenseDlgFragment = null;
    private final JGCall mService;
    /**
     * One-shot action set by start() or setSelfTextureView() when activation is required; run and
     * cleared when the licence becomes active. A later request overwrites an earlier pending one,
     * and cancelling the dialog leaves it set.
     */
    private VideoLicenseActivateDialogCallback mVideoLicenseActivateDlgCallback;
    /**
     * Coarse connection type that updateCurrentNetworkState() compares against the previous value
     * to choose Online, Offline or Changed for the service.
     */
    private enum NetworkState {
        WifiConnected,
        MobileConnected,
        Disconnected
    }

    /**
     * Set to true by mAutoCallCallback; nothing in this class resets these values, and they read
     * false and 0 until the callbacks fire.
     */
    private boolean mIsServerConfigPrepared;
    private boolean mIsAutoCallPrepared;
    private int mAutoCallDelaySecs;
    private NetworkReceiver mNetworkReceiver;
    /**
     * Null until the first updateCurrentNetworkState() call, which treats null as a change from
     * any state.
     */
    private NetworkState mNetworkState;
    /**
     * Nulled by end() after the network receiver is unregistered, which also stops end() from
     * unregistering it twice.
     */
    private Context mApplicationContext;
    private String mServer;
    private File mCacheDir; // Kept after end(), so the log level can still be set.
    /**
     * True from OnInvalidCert until the certificate is accepted or rejected; while it is true,
     * licence dialog requests only set mVideoLicenseDelayed.
     */
    private boolean mInvalidCertDlgOnScreen = false;
    /**
     * Guarded by lockVideoLicenseDelayed; set when a licence dialog had to wait for a certificate
     * decision, and consumed by acceptInvalidCertificate().
     */
    private boolean mVideoLicenseDelayed = false;
    private Object lockVideoLicenseDelayed = new Object();

    /**
     * Each callback re-reads the current value from mService rather than taking it from arguments.
     * Several callbacks call getters that run ensureMainThread(), so these notifications have to
     * arrive on the main thread or those getters throw IllegalStateException.
     */
    private final JGCallObserver mObserver = new BaseJGCallObserver() {
        @Override
        public void OnEventChanged(List<JabberCRestWaitEvent> currentEvents, List<JabberCRestWaitEvent> lastEvents) {
            // Only the first entry of currentEvents is examined, so the list must hold at least
            // one event.
            JabberCRestWaitEvent waitEvent = currentEvents.get(0);
            Log.e(TAG, String.format("OnEventChanged: %s, ", waitEvent.getEvent()));
            // Only "error" and "bye" events produce a published error; any other event is just
            // logged.
            if (waitEvent.getEvent().compareTo("error") == 0 || waitEvent.getEvent().compareTo("bye") == 0) {
                JabberCRestWaitError error = waitEvent.getError();
                int errorCode = error.getCode();
                String errorMessage = error.getMessage();
                // Defaults used when the category is null or falls to the default branch: the
                // "server no response" message and category value 0. Example: LINK_EXPIRED_ERROR
                // publishes jgsdk_error_link_expired together with that category's C value.
                int userMsgId = R.string.jgsdk_call_server_no_response;
                long errorCategoryCValue = 0;
                JabberCRestErrorCategory errorCategory = error.getCategory();
                Log.e(TAG, String.format("OnEventChanged: ErrorCategory: %s, Error Code: %d, Error Message: %s .", errorCategory, errorCode, errorMessage));
                if (null != errorCategory) {
                    switch (errorCategory) {
                        case UNKNOWN_ERROR:
                            userMsgId = R.string.jgsdk_error_unknown;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case NET_ERROR:
                        case HTTP_ERROR:
                            userMsgId = R.string.jgsdk_error_networking;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case MEDIAGATEWAY_ICE_FAILED:
                            userMsgId = R.string.jgsdk_error_networking_between_device;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case BLANK_SDP:
                        case SIP_ERROR:
                        case ROAP_EXCEPTION:
                        case MEDIAGATEWAY_UNDEFINED:
                        case SIP_CONFIGURATION_ERROR:
                            userMsgId = R.string.jgsdk_error_server;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case BLANK_SIP_URI:
                        case INVALID_SIP_URI:
                            userMsgId = R.string.jgsdk_error_link_invalid;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case LINK_NOT_FOUND_ERROR:
                            userMsgId = R.string.jgsdk_error_link_not_found;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case MEDIAGATEWAY_ALLOCATION_FAILED:
                            userMsgId = R.string.jgsdk_error_server_busy;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case SIP_ENDPOINT_BUSY:
                            userMsgId = R.string.jgsdk_error_destination_busy;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case LINK_NOT_VALID_YET_ERROR:
                            userMsgId = R.string.jgsdk_error_link_not_active;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case LINK_EXPIRED_ERROR:
                            userMsgId = R.string.jgsdk_error_link_expired;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case LINK_DISABLED_ERROR:
                            userMsgId = R.string.jgsdk_error_link_disabled;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case INVALID_CALL_STATE:
                            userMsgId = R.string.jgsdk_error_invalid_call_state;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case TURN_CRED_ACQUIRE_FAILED:
                            userMsgId = R.string.jgsdk_error_turn_cred_acquire_failed;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        case INVALID_API_VERSION_ERROR:
                        case UNSUPPORTED_API_VERSION_ERROR:
                            userMsgId = R.string.jgsdk_error_server_api_version_failed;
                            errorCategoryCValue = errorCategory.getCValue();
                            break;

                        default:
                            break;
                    }
                }

                // The title depends on how far the call got: an error while Disconnected or
                // Connecting reads as "not completed", while one in Connected or any other state
                // reads as "dropped".
                int userTitleId = mState == State.GuestCallStateDisconnected || mState == State.GuestCallStateConnecting ?
                        R.string.jgsdk_call_not_completed :
                        R.string.jgsdk_call_dropped;

                // The bundle carries both the raw details (category C value, code, internal
                // message) and the string resource ids for display, plus the state at the moment
                // of the error.
                Bundle bundle = new Bundle();
                bundle.putLong(ARG_CATEGORY_LABEL, errorCategoryCValue);
                bundle.putInt(ARG_USER_TITLE_LABEL, userTitleId);
                bundle.putInt(ARG_CODE_LABEL, errorCode);
                bundle.putString(ARG_INTERNAL_MESSAGE_LABEL, errorMessage);
                bundle.putInt(ARG_USER_MESSAGE_LABEL, userMsgId);
                bundle.putSerializable(ARG_CALL_STATE_VALUE, mState);
                publishCallErrorEvent(bundle);
            }
        }

        // Maps the service's call state one-to-one onto the SDK State and adds side effects for
        // two transitions.
        @Override
        public void OnCallStateChanged() {
            Log.d(TAG, String.format("OnCallStateChanged: %s", mService.getCallState().toString()));
            switch (mService.getCallState()) {
                case Connecting:
                    setState(State.GuestCallStateConnecting);
                    break;

                case Connected:
                    setState(State.GuestCallStateConnected);
                    // The remote sink is attached again as soon as the call connects, so remote
                    // frames reach whatever texture view it currently holds.
                    mService.setRemoteRenderSink(mRemoteRenderSink, RENDER_SINK_LAYOUT);
                    break;

                case Disconnecting:
                    setState(State.GuestCallStateDisconnecting);
                    // The self view is stopped as soon as teardown begins, without waiting for
                    // Disconnected.
                    mService.stopSelfView();
                    break;

                case Disconnected:
                    setState(State.GuestCallStateDisconnected);
                    break;

                case NotInitialized:
                    setState(State.GuestCallStateNotInitialized);
                    break;
            }
        }

        // getSentDTMF() is read once and each character is published and sounded separately; for
        // example "12#" yields three dtmfSent events, in order.
        @Override
        public void OnSentDTMFChanged() {
            for (char ch : mService.getSentDTMF().toCharArray()) {
                publishCallControlEvent(CallControlEvent.dtmfSent, ARG_DTMF_SENT, String.valueOf(ch));
                playKeyPadSound(ch);
            }
        }

        // Only Muted and Unmuted publish events; any other mute state value is silently ignored.
        @Override
        public void OnAudioOutMuteStateChanged() {
            JGMuteState audioOutMuteState = mService.getAudioOutMuteState();
            if (audioOutMuteState == JGMuteState.Muted) {
                publishCallControlEvent(CallControlEvent.audioMuted);
            } else if (audioOutMuteState == JGMuteState.Unmuted) {
                publishCallControlEvent(CallControlEvent.audioUnmuted);
            }
        }

        @Override
        public void OnVideoOutMuteStateChanged() {
            JGMuteState videoOutMuteState = mService.getVideoOutMuteState();
            if (videoOutMuteState == JGMuteState.Muted) {
                publishCallControlEvent(CallControlEvent.videoMuted);
            } else if (videoOutMuteState == JGMuteState.Unmuted) {
                publishCallControlEvent(CallControlEvent.videoUnmuted);
            }
        }
        // Mirroring follows the active camera: mirrored for the front camera, not mirrored for the
        // back one, replacing the unconditional mirroring set in the constructor.
        @Override
        public void OnCameraSwitchedChanged() {
            publishCallControlEvent(CallControlEvent.cameraSwitched);
            mSelfRenderSink.setMirrorImage(isFrontCamera());
        }
        // Incoming video mute changes are reported as streamsUpdated, and the remote sink is
        // re-attached to the service.
        @Override
        public void OnVideoInMuteStateChanged() {
            super.OnVideoInMuteStateChanged();
            publishCallControlEvent(CallControlEvent.streamsUpdated);
            mService.setRemoteRenderSink(mRemoteRenderSink, RENDER_SINK_LAYOUT);
        }

        // When the licence becomes active, activation prompts are turned off, the dialog is
        // dismissed and the pending action runs once and is cleared. If the licence is not active,
        // nothing happens.
        @Override
        public void OnVideoLicenseActivatedChanged() {
            if (mService.getVideoLicenseActivated()) {
                disableVideoLicenseActivation(null == mApplicationContext ? mRecentActiveViewContext : mApplicationContext);
                if (mVideoLicenseDlgFragment != null) {
                    mVideoLicenseDlgFragment.dismiss();
                }
                if (null != mVideoLicenseActivateDlgCallback) {
                    mVideoLicenseActivateDlgCallback.serviceRunOnActivate();
                    mVideoLicenseActivateDlgCallback = null;
                } else {
                    Log.w(TAG, "VideoLicenseActivateDlgCallback = null");
                    return;
                }
            }
        }

        // Maps the remote presentation flag onto started or ended screen share events; the flag is
        // re-read, so repeated notifications can publish the same event twice.
        @Override
        public void OnRemotePresoVideoActiveChanged() {
            if (mService.getRemotePresoVideoActive()) {
                publishCallControlEvent(CallControlEvent.remoteScreenShareStarted);
            } else {
                publishCallControlEvent(CallControlEvent.remoteScreenShareEnded);
            }
        }

        @Override
        public void OnServerVersionChanged() {
            super.OnServerVersionChanged();

            String jabberGuestVersion = mService.getServerVersion();
            if (jabberGuestVersion != null) {
                Log.i(TAG, "Jabber Guest Server Version: " + jabberGuestVersion);
            }
        }

        // Goes through isVideoControlEnabled(), which requires the main thread.
        @Override
        public void OnVideoControlEnabledChanged() {
            super.OnVideoControlEnabledChanged();
            if (isVideoControlEnabled()) {
                publishCallControlEvent(CallControlEvent.videoControlEnabled);
            } else {
                publishCallControlEvent(CallControlEvent.videoControlDisabled);
            }
        }

        // Publishes only a non-empty name that differs from mToDisplayName, so a repeated
        // notification with the same name produces no event.
        @Override
        public void OnRemoteDisplayNameChanged() {
            super.OnRemoteDisplayNameChanged();
            String nameString = getRemoteDisplayName();
            if (!TextUtils.isEmpty(nameString) && !TextUtils.equals(nameString, mToDisplayName)) {
                mToDisplayName = getRemoteDisplayName();
                Log.i(TAG, "OnRemoteDisplayNameChanged " + mToDisplayName);
                publishRemoteDisplayNameChanged();
            }
        }

        @Override
        public void OnFullServerUrlChanged() {
            super.OnFullServerUrlChanged();
        }
    };

    /**
     * Records auto-call and server-configuration progress in fields so the getters below can
     * report it later, and republishes each step as an SDK event.
     */
    private final JGAutoCallCallback mAutoCallCallback = new BaseJGAutoCallCallback() {
        @Override
        public void onAutoCallPrepared(int delaySecs) {
            mIsAutoCallPrepared = true;
            mAutoCallDelaySecs = delaySecs;

            Log.i(TAG, "auto call prepared, delay in: " + delaySecs);
            publishAutoCallEvent(AutoCallEvent.PREPARED, ARG_AUTO_CALL_DELAY_SECS, String.valueOf(delaySecs));
        }

        @Override
        public void onAutoCallExecuted() {
            Log.i(TAG, "auto call executed");
            publishAutoCallEvent(AutoCallEvent.EXECUTED);
        }

        @Override
        public void onServerConfigurationPrepared() {
            Log.i(TAG, "server configuration prepared");
            mIsServerConfigPrepared = true;
            publishServerConfigurationPrepared();
        }
    };

    /**
     * Every certificate the native layer finds invalid arrives here along with the response object
     * that must eventually accept or reject it.
     */
    private InvalidCertificateCallback mJCFInvalidCertCallback = new InvalidCertificateCallback() {
        @Override
        public void OnInvalidCert(String realm,
                                  String subjectName,
                                  String subjectAltName,
                                  String cacheKey,
                                  List<InvalidCertReason> reasons,
                                  String PEMCertificate,
                                  List<String> alternateNames,
                                  boolean bOriginallyTrustedByUser,
                                  boolean bCanBeTrustedByUser,
                                  InvalidCertificateCallbackResponse invalidCertificateCallbackResponse) {
            // Stored before deciding, so the synchronous accept path below and a later user
            // decision both answer through the same field.
            mJCFInvalidCertCallbackResponse = invalidCertificateCallbackResponse;
            mInvalidCertDlgOnScreen = true;
            Log.i(TAG, "Invalid Cert: " + cacheKey + " ; " + subjectAltName);
            // A certificate the application's own store already trusts for this cache key is
            // accepted right away, with cacheKey passed as the host to install it under.
            boolean trustedByApplication = CertValidation.isTrustedByApplication(CertValidation.translatePEMtoCertificate(PEMCertificate), cacheKey);
            if (trustedByApplication) {
                acceptInvalidCertificate(cacheKey, PEMCertificate);
            } else {
                if (null != mJGSDKInvalidCertCallback) {
                    // Reasons are handed to the SDK-level callback as enum names, so it does not
                    // depend on the native enum type.
                    List<String> reasonStrings = new LinkedList<String>();
                    for (InvalidCertReason reason : reasons) {
                        reasonStrings.add(reason.name());
                    }
                    mJGSDKInvalidCertCallback.onInvalidCertificate(realm,
                            subjectName,
                            subjectAltName,
                            cacheKey,
                            reasonStrings,
                            PEMCertificate,
                            alternateNames,
                            bCanBeTrustedByUser);
                } else {
                    // With no SDK-level callback to ask, the certificate is rejected, which ends
                    // and finishes the call.
                    rejectInvalidCertificate();
                }
            }
        }
    };

    /**
     * Obtained from the system service in the constructor; used to register the certificate
     * callback and to clear the invalid-certificate cache on start, reject and finish.
     */
    private InvalidCertificateHandler mJCFInvalidCertHandler;

    /**
     * Takes the application context so the receiver and services are not tied to an activity, and
     * the order matters: the cache dir is set before the log level, and the handler is created
     * after the main-thread check. Requires READ_PHONE_STATE because the client id comes from the
     * device id.
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private JcfJabberGuestCall(Context context, Uri toUri) {
        super(context, toUri);
        // Throws IllegalStateException unless called on the main thread, which also binds the
        // Handler created below to the main looper.
        ensureMainThread();

        mApplicationContext = context.getApplicationContext();
        mCacheDir = mApplicationContext.getCacheDir();
        // Applies the SDK's current log level to the native log file, which needs mCacheDir
        // assigned on the line before.
        setJcfLogLevel(Log.getLogLevel());
        mNetworkReceiver = new NetworkReceiver();
        // Connectivity broadcasts drive updateCurrentNetworkState() for as long as the call lives;
        // end() unregisters the receiver.
        mApplicationContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        RenderSink.setenv(mApplicationContext.getCacheDir().getAbsolutePath());

        mHandler = new Handler();

        // The instance returned by getInstance() is finished before new callbacks are registered,
        // so its observers and certificate callback are detached from the shared services.
        final JabberGuestCall instance = JabberGuestCall.getInstance();
        if (null != instance && instance instanceof JcfJabberGuestCall) {
            ((JcfJabberGuestCall)instance).finish();
        }

        // The call service and the system service are looked up by numeric id from the shared
        // ServiceFactory.
        mService = (JGCall)ServiceFactory.getInstance().getService(100001L);

        mJCFInvalidCertHandler =
                ((SystemService) ServiceFactory.getInstance().getService(1000L)).
                        getInvalidCertificateHandler();
        mJCFInvalidCertHandler.RegisterInvalidCertificateCallback(mJCFInvalidCertCallback);
        // Each call starts with an empty invalid-certificate cache.
        mJCFInvalidCertHandler.ClearInvalidCertificateCache();

        // Both registrations are undone in finish().
        mService.addObserver(mObserver);
        mService.registerAutoCallCallback(mAutoCallCallback);

        // mServer keeps only the authority part of the URI, while the service receives the full
        // URI string.
        mServer = toUri.getAuthority();
        Log.i(TAG, "Full Uri: " + mToUri);
        mService.setFullServerUrl(mToUri.toString());

        JcfDispatcher.startAsThread();

        mService.setClientType("android");
        mService.setClientId(getDeviceId());

        // always mirror the self view

        mSelfRenderSink.setMirrorImage(true);
        // The sink is attached with no texture view yet; setSelfTextureView() later supplies the
        // view and attaches it again.
        mService.setSelfRenderSink(mSelfRenderSink, RENDER_SINK_LAYOUT);

        CertValidation.initialise(mApplicationContext);
        JcfJniHelper.initialise();
        // With mNetworkState still null, the first check always informs the service: Offline when
        // disconnected, otherwise Online.
        updateCurrentNetworkState();

        if (ATTACH_DEBUGGER) {
            attachGdbServer(mApplicationContext);
        }
    }

    /**
     * The only way to construct a call object, so the same main-thread and permission requirements
     * apply.
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static JcfJabberGuestCall createInstance(Context context, Uri toUri) {
        return new JcfJabberGuestCall(context, toUri);
    }

    private static void attachGdbServer(final Context context) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(context.getFilesDir().getParent() + "/lib/gdbserver",
                    "tcp:5039",
                    "--attach",
                    "" + android.os.Process.myPid());
            processBuilder.redirectErrorStream(true);
            processBuilder.start();
        } catch (IOException e) {
            Log.e(TAG, "IOException failed to start gdbserver");
        }
    }

    /**
     * Undoes the constructor's registrations with the service and certificate handler and releases
     * CertValidation; the network receiver is left for end() to unregister.
     */
    @Override
    protected void finish() {
        super.finish();
        if (mJCFInvalidCertHandler != null) {
            mJCFInvalidCertHandler.ClearInvalidCertificateCache();
        }

        if ((null != mService) && (null != mObserver)) {
            mService.removeObserver(mObserver);
        }

        if ((null != mService) && (null != mAutoCallCallback)) {
            mService.unregisterAutoCallCallback(mAutoCallCallback);
        }

        if ((mJCFInvalidCertHandler != null) && (mJCFInvalidCertCallback != null)) {
            mJCFInvalidCertHandler.UnRegisterInvalidCertificateCallback(mJCFInvalidCertCallback);
        }

        CertValidation.destroy();
    }

    /**
     * A null context is accepted with a warning and clears the static context, so no licence
     * dialog can be shown until another context is registered.
     */
    @Override
    public void registerContext(Context context) {
        if (null == context) {
            Log.w(TAG, "registerContext with a null");
        }
        mRecentActiveViewContext = context;
    }

    static {
        // Native libraries are loaded once, in this order, when the class is first initialized,
        // before any constructor touches the native services.
        System.loadLibrary("c++_shared");
        System.loadLibrary("rendersink");
        System.loadLibrary("cryptox");
        System.loadLibrary("sslx");
        System.loadLibrary("srtp");
        System.loadLibrary("csflogger");
        System.loadLibrary("z.1.2.8");
        System.loadLibrary("cpve-opensource");
        System.loadLibrary("cpve");
        System.loadLibrary("JCF");
        System.loadLibrary("csfloghelper");
    }

    /**
     * Licence prompt offering three list choices; setService() must be called before the user
     * picks the first option, as createVideoLicenseDlg() does.
     */
    public static class VideoLicenseActivateDialog extends DialogFragment {
        private ListView mVideoLicenseResponseView;
        private JGCall mService;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Dialog mode and style are set before super.onCreate() so the fragment is created as
            // a translucent dialog with no title.
            setShowsDialog(true);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Touches outside the dialog do not dismiss it, so the user has to pick one of the
            // list options.
            getDialog().setCanceledOnTouchOutside(false);
            View videoLicenseView = inflater.inflate(R.layout.jgsdk_video_license_view, container, true);
            return videoLicenseView;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialogView = getDialog();
            // The option list and click handling are rebuilt on each onStart().
            createVideoLicenseResponseList(dialogView);
        }

        /**
         * Hides the progress bar of the fragment tagged "videoLicenseDialog" before dismissing;
         * the tag must match the one used in createVideoLicenseDlg().
         */
        @Override
        public void dismiss() {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("videoLicenseDialog");
            ProgressBar progressBar = (ProgressBar) fragment.getView().findViewById(R.id.jgsdk_progressbar1);
            progressBar.setVisibility(View.GONE);
            super.dismiss();
        }

        public void setService(JGCall service) {
            mService = service;
        }

        private void createVideoLicenseResponseList(Dialog jgsdkViews) {
            mVideoLicenseResponseView = (ListView) jgsdkViews.findViewById(R.id.jgsdk_video_license_options);
            // List positions follow this resource array: 0 starts activation, 1 opens the purchase
            // page, 2 cancels.
            String[] jgsdkVideoLicenseOptions = getResources().getStringArray(R.array.jgsdk_video_license_options);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                    R.layout.jgsdk_video_license_view_item, jgsdkVideoLicenseOptions);
            mVideoLicenseResponseView.setAdapter(arrayAdapter);
            mVideoLicenseResponseView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("videoLicenseDialog");
                    ProgressBar progressBar = (ProgressBar) fragment.getView().findViewById(R.id.jgsdk_progressbar1);
                    switch (position) {
                        case 0:
                            if (null != progressBar) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.bringToFront();
                            }
                            // The progress bar stays visible until OnVideoLicenseActivatedChanged
                            // dismisses the dialog after the service reports the licence active.
                            mService.activateVideoLicense();
                            break;
                        case 1:
                            JabberGuestCall call = JabberGuestCall.getInstance();
                            // The purchase page resource is a format string whose placeholder
                            // receives the authority of the current call's URI.
                            String authority = call.getToUri().getAuthority();
                            String buyLicensePageUrl = getActivity().getResources().getString(R.string.url_videolicense);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(String.format(buyLicensePageUrl, authority)));
                            getActivity().startActivity(intent);
                            break;

                        case 2:
                            // Cancel
                            dismiss();
                            break;
                    }
                }
            });
        }
    }

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private String getDeviceId() {
        return DeviceHelper.getInstance().getDeviceId();
    }

    /**
     * Compares the current thread's Looper with the main one; a thread without a Looper gets null
     * and fails the check too.
     */
    private void ensureMainThread() {
        Looper looper = Looper.myLooper();
        if (looper != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from main thread");
        }
    }

    @Override
    public void preview() {
    }

    @Override
    public boolean canSwitchCamera() {
        ensureMainThread();
        return mService.getCanSwitchCamera();
    }

    @Override
    public void switchCamera() {
        ensureMainThread();
        mService.switchCamera();
    }

    @Override
    public void cancelAutoCall() {
        ensureMainThread();
        mService.cancelAutoCallAfterSecs();
    }

    @Override
    public boolean isFrontCamera() {
        ensureMainThread();
        return mService.getIsFrontCamera();
    }

    /**
     * Returns false when licence activation is needed, after showing the dialog or deferring it
     * behind a certificate prompt, and true once startCall() is issued. The stored callback calls
     * start() again, so the activation check repeats before the call starts.
     */
    @Override
    public boolean start() {
        ensureMainThread();
        Context context = null == mApplicationContext ? mRecentActiveViewContext : mApplicationContext;
        if (checkActivation(context)) {
            mVideoLicenseActivateDlgCallback = new VideoLicenseActivateDialogCallback() {
                @Override
                public void serviceRunOnActivate() {
                    start();
                }
            };
            // While a certificate decision is pending only the flag is set;
            // acceptInvalidCertificate() shows the dialog later, and a rejection never shows it.
            if (!mInvalidCertDlgOnScreen) {
                createVideoLicenseDlg();
            } else {
                synchronized(lockVideoLicenseDelayed){
                    mVideoLicenseDelayed = true;
                }
            }
            return false;
        }
        mService.startCall();
        return true;
    }

    /**
     * During Connecting or Connected the service ends the call and drives the state through its
     * callbacks; during Disconnecting nothing is sent; in any other state the self view is stopped
     * and Disconnected is set directly. The receiver is unregistered once, because the fields are
     * nulled afterwards.
     */
    @Override
    public void end() {
        ensureMainThread();
        if (mState == State.GuestCallStateConnecting || mState == State.GuestCallStateConnected) {
            mService.endCall();
        } else if (mState != State.GuestCallStateDisconnecting) {
            mService.stopSelfView();
            setState(State.GuestCallStateDisconnected);
        }
        if (null != mApplicationContext && null != mNetworkReceiver) {
            mApplicationContext.unregisterReceiver(mNetworkReceiver);
            mApplicationContext = null;
            mNetworkReceiver = null;
        }
    }

    /**
     * Attaches the view and a main-thread listener to the self sink and re-attaches the sink, then
     * starts the self view directly or, when activation is required, only after the licence
     * becomes active.
     */
    @Override
    public void setSelfTextureView(TextureView textureView, RenderCallbacks callbacks) {
        ensureMainThread();
        mSelfRenderSink.setTextureView(textureView);
        mSelfRenderSink.setRenderSinkListener(mHandler, new RenderCallbackMapper(callbacks));

        mService.setSelfRenderSink(mSelfRenderSink, RENDER_SINK_LAYOUT);

        Context context = null == mApplicationContext ? mRecentActiveViewContext : mApplicationContext;
        if (checkActivation(context)) {
            mVideoLicenseActivateDlgCallback = new VideoLicenseActivateDialogCallback() {
                @Override
                public void serviceRunOnActivate() {
                    if (mService != null) {
                        mService.startSelfView();
                    }
                }
            };
            if (!mInvalidCertDlgOnScreen) {
                createVideoLicenseDlg();
            } else {
                synchronized(lockVideoLicenseDelayed){
                    mVideoLicenseDelayed = true;
                }
            }
        } else {
            mService.startSelfView();
        }
    }

    /**
     * Same wiring as the self view, but for remote video, with no licence gate and no start call.
     */
    @Override
    public void setRemoteTextureView(TextureView textureView, RenderCallbacks callbacks) {
        ensureMainThread();
        mRemoteRenderSink.setTextureView(textureView);
        mRemoteRenderSink.setRenderSinkListener(mHandler, new RenderCallbackMapper(callbacks));
        mService.setRemoteRenderSink(mRemoteRenderSink, RENDER_SINK_LAYOUT);
    }

    /**
     * The screen share sink is attached through the separate presentation sink setter.
     */
    @Override
    public void setRemoteScreenShareTextureView(TextureView textureView, RenderCallbacks callbacks) {
        ensureMainThread();
        mRemoteScreenShareRenderSink.setTextureView(textureView);
        mRemoteScreenShareRenderSink.setRenderSinkListener(mHandler, new RenderCallbackMapper(callbacks));
        mService.setRemotePresoRenderSink(mRemoteScreenShareRenderSink, RENDER_SINK_LAYOUT);
    }

    private String getRemoteDisplayName() {
        ensureMainThread();
        return mService.getRemoteDisplayName();
    }

    @Override
    public boolean isLocalVideoActive() {
        ensureMainThread();
        return mService.getSelfVideoActive();
    }

    /**
     * Remote video counts as active only while connected and with incoming video unmuted.
     */
    @Override
    public boolean isRemoteVideoActive() {
        ensureMainThread();
        return (mState == State.GuestCallStateConnected && mService.getVideoInUnmuted());
    }

    /**
     * Remote screen share counts as active only while connected and the remote presentation stream
     * is active.
     */
    @Override
    public boolean isRemoteScreenShareActive() {
        ensureMainThread();
        return (mState == State.GuestCallStateConnected && mService.getRemotePresoVideoActive());
    }

    @Override
    public boolean isVideoMuted() {
        ensureMainThread();
        return mService.getVideoOutMuted();
    }

    @Override
    public boolean isVideoControlEnabled() {
        ensureMainThread();
        return mService.getVideoControlEnabled();
    }

    @Override
    public void muteVideo() {
        ensureMainThread();
        mService.muteVideoOut(true);
    }

    @Override
    public void unmuteVideo() {
        ensureMainThread();
        mService.muteVideoOut(false);
    }

    @Override
    public boolean isAudioMuted() {
        ensureMainThread();
        return mService.getAudioOutMuted();
    }

    @Override
    public void muteAudio() {
        ensureMainThread();
        mService.muteAudioOut(true);
    }

    @Override
    public void setCallerName(String name) {
        ensureMainThread();
        mService.setCustomizedCallerName(name);
    }

    @Override
    public void unmuteAudio() {
        ensureMainThread();
        mService.muteAudioOut(false);
    }

    @Override
    public void sendDigits(String digits) {
        ensureMainThread();
        mService.sendDTMF(digits);
    }

    /**
     * Maps display rotation to service orientation: ROTATION_90 becomes Left and ROTATION_270
     * becomes Right; any value outside the four constants stays Unknown.
     */
    @Override
    protected void onRotationChanged(int rotation) {
        ensureMainThread();
        JGOrientation orientation = JGOrientation.Unknown;
        if (rotation == Surface.ROTATION_0) orientation = JGOrientation.Up;
        else if (rotation == Surface.ROTATION_90) orientation = JGOrientation.Left;
        else if (rotation == Surface.ROTATION_180) orientation = JGOrientation.Down;
        else if (rotation == Surface.ROTATION_270) orientation = JGOrientation.Right;

        Log.d(TAG, "onRotationChanged: " + orientation.toString());
        mService.setOrientation(orientation);
    }

    /**
     * These three getters read fields filled by mAutoCallCallback and need no main-thread check.
     */
    @Override
    public boolean isServerConfigPrepared() {
        return mIsServerConfigPrepared;
    }

    @Override
    public boolean isAutoCallPrepared() {
        return mIsAutoCallPrepared;
    }

    @Override
    public int getAutoCallDelayTime() {
        return mAutoCallDelaySecs;
    }

    /**
     * Copies service statistics into callStatistics field by field. A null audio, video or share
     * group, or a null codec inside one, leaves the matching fields as they were; share statistics
     * have only a receive side.
     */
    @Override
    protected void setSessionStatistics(CallStatistics callStatistics) {
        Log.d(TAG, "setSessionStatistics");
        JGAudioStatistics audioStatistics = mService.getAudioStatistics();
        if (null != audioStatistics) {
            JGCodecStatistics audioCodecStatistics = audioStatistics.getReceiveCodec();
            if (null != audioCodecStatistics) {
                callStatistics.audioReceiveCodecName = audioCodecStatistics.getName();
                callStatistics.audioReceiveCodecType = audioCodecStatistics.getType();
                callStatistics.audioReceiveCodecPayloadType = audioCodecStatistics.getPayloadType();
                callStatistics.audioReceiveCodecClockRate = audioCodecStatistics.getClockRate();
            }
            callStatistics.audioReceivePacketsReceived = audioStatistics.getReceivedPackets();
            callStatistics.audioReceivePacketsLost = audioStatistics.getReceivePacketsLost();
            callStatistics.audioReceivePercentLost = audioStatistics.getReceivePercentLost();
            callStatistics.audioReceiveCumPercentLost = audioStatistics.getReceiveCumPercentLost();
            callStatistics.audioReceiveBitrate = audioStatistics.getReceiveBitrate();
            callStatistics.audioReceiveJitter = audioStatistics.getReceiveJitter();
            audioCodecStatistics = audioStatistics.getTransmitCodec();
            if (null != audioCodecStatistics) {
                callStatistics.audioTransmitCodecName = audioCodecStatistics.getName();
                callStatistics.audioTransmitCodecType = audioCodecStatistics.getType();
                callStatistics.audioTransmitCodecPayloadType = audioCodecStatistics.getPayloadType();
                callStatistics.audioTransmitCodecClockRate = audioCodecStatistics.getClockRate();
            }
            callStatistics.audioTransmitSentPackets = audioStatistics.getSentPackets();
            callStatistics.audioTransmitPacketsReceived = audioStatistics.getTransmitPacketsReceived();
            callStatistics.audioTransmitPacketsLost = audioStatistics.getTransmitPacketsLost();
            callStatistics.audioTransmitPercentLost = audioStatistics.getTransmitPercentLost();
            callStatistics.audioTransmitCumPercentLost = audioStatistics.getTransmitCumPercentLost();
            callStatistics.audioTransmitBitrate = audioStatistics.getTransmitBitrate();
            callStatistics.audioTransmitJitter = audioStatistics.getTransmitJitter();
            callStatistics.audioTransmitRoundTrip = audioStatistics.getTransmitRoundTrip();
        }

        JGVideoStatistics videoStatistics = mService.getVideoStatistics();
        if (null != videoStatistics) {
            JGCodecStatistics videoCodecStatistics = videoStatistics.getReceiveCodec();
            if (null != videoCodecStatistics) {
                callStatistics.videoReceiveCodecName = videoCodecStatistics.getName();
                callStatistics.videoReceiveCodecType = videoCodecStatistics.getType();
                callStatistics.videoReceiveCodecPayloadType = videoCodecStatistics.getPayloadType();
                callStatistics.videoReceiveCodecClockRate = videoCodecStatistics.getClockRate();
            }
            callStatistics.videoReceivePacketsReceived = videoStatistics.getReceivedPackets();
            callStatistics.videoReceivePacketsLost = videoStatistics.getReceivePacketsLost();
            callStatistics.videoReceivePercentLost = videoStatistics.getReceivePercentLost();
            callStatistics.videoReceiveCumPercentLost = videoStatistics.getReceiveCumPercentLost();
            callStatistics.videoReceiveBitrate = videoStatistics.getReceiveBitrate();
            callStatistics.videoReceiveJitter = videoStatistics.getReceiveJitter();
            callStatistics.videoReceiveFramesPerSecond = videoStatistics.getReceivedFramesPerSecond();
            callStatistics.videoReceiveFrameHeight = videoStatistics.getReceiveFrameHeight();
            callStatistics.videoReceiveFrameWidth = videoStatistics.getReceiveFrameWidth();

            videoCodecStatistics = videoStatistics.getTransmitCodec();
            if (null != videoCodecStatistics) {
                callStatistics.videoTransmitCodecName = videoCodecStatistics.getName();
                callStatistics.videoTransmitCodecType = videoCodecStatistics.getType();
                callStatistics.videoTransmitCodecPayloadType = videoCodecStatistics.getPayloadType();
                callStatistics.videoTransmitCodecClockRate = videoCodecStatistics.getClockRate();
            }
            callStatistics.videoTransmitSentPackets = videoStatistics.getSentPackets();
            callStatistics.videoTransmitPacketsReceived = videoStatistics.getTransmitPacketsReceived();
            callStatistics.videoTransmitPacketsLost = videoStatistics.getTransmitPacketsLost();
            callStatistics.videoTransmitPercentLost = videoStatistics.getTransmitPercentLost();
            callStatistics.videoTransmitCumPercentLost = videoStatistics.getTransmitCumPercentLost();
            callStatistics.videoTransmitBitrate = videoStatistics.getTransmitBitrate();
            callStatistics.videoTransmitJitter = videoStatistics.getTransmitJitter();
            callStatistics.videoTransmitRoundTrip = videoStatistics.getTransmitRoundTrip();
            callStatistics.videoTransmitFramesPerSecond = videoStatistics.getTransmittedFramesPerSecond();
            callStatistics.videoTransmitFrameHeight = videoStatistics.getTransmitFrameHeight();
            callStatistics.videoTransmitFrameWidth = videoStatistics.getTransmitFrameWidth();
        }

        videoStatistics = mService.getShareStatistics();
        if (null != videoStatistics) {
            JGCodecStatistics videoCodecStatistics = videoStatistics.getReceiveCodec();
            if (null != videoCodecStatistics) {
                callStatistics.shareReceiveCodecName = videoCodecStatistics.getName();
                callStatistics.shareReceiveCodecType = videoCodecStatistics.getType();
                callStatistics.shareReceiveCodecPayloadType = videoCodecStatistics.getPayloadType();
                callStatistics.shareReceiveCodecClockRate = videoCodecStatistics.getClockRate();
            }
            callStatistics.shareReceivePacketsReceived = videoStatistics.getReceivedPackets();
            callStatistics.shareReceivePacketsLost = videoStatistics.getReceivePacketsLost();
            callStatistics.shareReceivePercentLost = videoStatistics.getReceivePercentLost();
            callStatistics.shareReceiveCumPercentLost = videoStatistics.getReceiveCumPercentLost();
            callStatistics.shareReceiveBitrate = videoStatistics.getReceiveBitrate();
            callStatistics.shareReceiveJitter = videoStatistics.getReceiveJitter();
            callStatistics.shareReceiveFramesPerSecond = videoStatistics.getReceivedFramesPerSecond();
            callStatistics.shareReceiveFrameHeight = videoStatistics.getReceiveFrameHeight();
            callStatistics.shareReceiveFrameWidth = videoStatistics.getReceiveFrameWidth();
        }
    }

    /**
     * Accepts for this session only and, when both host and PEM are non-empty, installs the
     * certificate with CertValidation under that host. A licence dialog deferred during the prompt
     * is then shown, even if no response was pending.
     */
    @Override
    public void acceptInvalidCertificate(String host, String PEMCertificate) {
        ensureMainThread();
        mInvalidCertDlgOnScreen = false;
        if (mJCFInvalidCertCallbackResponse != null) {
            List<AcceptInvalidCertOption> options = new LinkedList<AcceptInvalidCertOption>();
            options.add(AcceptInvalidCertOption.ACCEPT_FOR_SESSION);
            mJCFInvalidCertCallbackResponse.AcceptInvalidCert(options);
            mJCFInvalidCertCallbackResponse = null;
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(PEMCertificate)) {
                CertValidation.installCertificate(CertValidation.translatePEMtoCertificate(PEMCertificate), host);
            }
        }

        synchronized(lockVideoLicenseDelayed){
            if (mVideoLicenseDelayed) {
                createVideoLicenseDlg();
                mVideoLicenseDelayed = false;
            }
        }
    }

    /**
     * With no pending response only the on-screen flag is cleared. Otherwise the rejection is sent
     * and the cache cleared, then end() runs before finish(), so the call is torn down and the
     * receiver unregistered before the callbacks are detached.
     */
    @Override
    public synchronized void rejectInvalidCertificate() {
        ensureMainThread();
        mInvalidCertDlgOnScreen = false;
        if (mJCFInvalidCertCallbackResponse != null) {
            Log.e(TAG, "Call failed, certificate is invalid.");
            mJCFInvalidCertCallbackResponse.RejectInvalidCert();
            mJCFInvalidCertHandler.ClearInvalidCertificateCache();
            mJCFInvalidCertCallbackResponse = null;

            end();
            finish();
        }

    }

    /**
     * Reports only transitions: Wifi to Mobile or Mobile to Wifi gives Changed, any move to
     * Disconnected gives Offline, Disconnected to either type gives Online, and an unchanged state
     * sends nothing. It reads mApplicationContext, which end() nulls only after unregistering the
     * receiver.
     */
    private void updateCurrentNetworkState() {
        NetworkState currentNetworkState;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo= connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && activeNetworkInfo.isConnected()) {
            currentNetworkState = NetworkState.WifiConnected;
            Log.d(TAG, "Current connected network - wifi");
        } else if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && activeNetworkInfo.isConnected()) {
            currentNetworkState = NetworkState.MobileConnected;
            Log.d(TAG, "Current connected network - mobile");
        } else {
            currentNetworkState = NetworkState.Disconnected;
            Log.d(TAG, "Current connected network - none");
        }

        if (mNetworkState == null || currentNetworkState != mNetworkState) {
            switch (currentNetworkState) {
                case Disconnected:
                    mService.updateNetworkStatus(JGNetworkStatus.Offline);
                    break;

                case MobileConnected:
                    if (mNetworkState != null) {
                        if (mNetworkState == NetworkState.WifiConnected) {
                            mService.updateNetworkStatus(JGNetworkStatus.Changed);
                            break;
                        }
                    }
                    mService.updateNetworkStatus(JGNetworkStatus.Online);
                    break;

                case WifiConnected:
                    if (mNetworkState != null) {
                        if (mNetworkState == NetworkState.MobileConnected) {
                            mService.updateNetworkStatus(JGNetworkStatus.Changed);
                            break;
                        }
                    }
                    mService.updateNetworkStatus(JGNetworkStatus.Online);
                    break;

                default:
                    break;
            }
        }
        // The new state is stored after the service is notified, so the switch above compares
        // against the previous value.
        mNetworkState = currentNetworkState;
    }

    /**
     * Writes to a fixed log file in the cache dir, which end() keeps, so this still works after
     * end(). If the file cannot be created, the stack trace is printed and the level is still
     * passed on.
     */
    public void setJcfLogLevel(int level) {
        File logFile = new File(mCacheDir, "jabberguest.log");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        CSFLogHelper.setCsfLoggingLevel(level, logFile.getAbsolutePath());
    }

    public void setCpveLogLevel(int level) {
        CSFLogHelper.setCpveLoggingLevel(level);
    }

    public void setGlobalLogLevel(int level) {
        CSFLogHelper.setGlobalLogLevel(level);
    }

    /**
     * Shows at most one visible dialog at a time. The registered context must be an Activity
     * because of the cast, and the "videoLicenseDialog" tag is the one the dialog later looks
     * itself up by.
     */
    private void createVideoLicenseDlg() {
        if ((mVideoLicenseDlgFragment != null) && mVideoLicenseDlgFragment.isVisible()) {
            Log.w(TAG, "Skip creating a new Video license dialog, already one on screen");
            return;
        }
        if (null == mRecentActiveViewContext) {
            Log.e(TAG, "Failed to display Video License activation dialog. Context not registered!");
            return;
        }
        mVideoLicenseDlgFragment = new VideoLicenseActivateDialog();
        mVideoLicenseDlgFragment.setService(mService);
        mVideoLicenseDlgFragment.show(((Activity) mRecentActiveViewContext).getFragmentManager(), "videoLicenseDialog");
    }

    /**
     * Every connectivity broadcast simply rechecks the network; updateCurrentNetworkState() drops
     * repeats of the same state.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentNetworkState();
        }
    }

    /**
     * Action to resume after licence activation; OnVideoLicenseActivatedChanged calls it at most
     * once per assignment.
     */
    private interface VideoLicenseActivateDialogCallback {
        void serviceRunOnActivate();
    }
}
