package com.cisco.jabber.guest.sdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.cisco.jabber.guest.sdk.jcf.JcfJabberGuestCall;
import com.cisco.jabber.guest.sdk.util.Log;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * {@link JabberGuestCall} is the main class for placing a Jabber Guest call.
 * Only one instance of this class is kept at a time within a process.
 * </p>
 * <p>
 * It posts events for state changes and allows for rendering of video streams onto the UI.
 * Register a {@link BroadcastReceiver} with {@link #registerReceiver} for the events:
 * </p>
 * <ul>
 * <li>{@link #ACTION_INSTANCE_AVAILABLE}</li>
 * <li>{@link #ACTION_SERVER_CONFIGURATION_PREPARED}</li>
 * <li>{@link #ACTION_CALL_STATE_CHANGED}</li>
 * <li>{@link #ACTION_AUTO_CALL_EVENT}</li>
 * <li>{@link #ACTION_CALL_CONTROL_EVENT}</li>
 * <li>{@link #ACTION_CALL_ERROR_EVENT}</li>
 * <li>{@link #ACTION_REMOTE_DISPLAY_NAME_CHANGED}</li>
 * </ul>
 */
public abstract class JabberGuestCall {
    /**
     * This action will be published when an instance of the class becomes
     * available.
     */
    public static final String ACTION_INSTANCE_AVAILABLE = "jgsdkInstanceAvailable";

    /**
     * This action will be published when server configuration has been
     * prepared.
     */
    public static final String ACTION_SERVER_CONFIGURATION_PREPARED = "jgsdkServerConfigurationPrepared";

    /**
     * This action will be published when a call control event occurs. See
     * {@link CallControlEvent}
     */
    public static final String ACTION_CALL_CONTROL_EVENT = "jgsdkCallControlEvent";

    /**
     * This action will be published when the call has changed state. See
     * {@link State}
     */
    public static final String ACTION_CALL_STATE_CHANGED = "jgsdkCallStateChanged";

    /**
     * This action will be published when an error in the call occurs.
     */
    public static final String ACTION_CALL_ERROR_EVENT = "jgsdkCallErrorEvent";

    /**
     * This action will be published when auto-call fires a event .
     */
    public static final String ACTION_AUTO_CALL_EVENT = "jgsdkAutoCallEvent";

    /**
     * This {@link CharSequence} argument passed in event
     * {@link #ACTION_CALL_ERROR_EVENT}
     * <p>
     * summary error message for the user. It could be
     * {@code null}.
     */
    public static final String ARG_USER_MESSAGE_LABEL = "userMessage";

    /**
     * Key of the internal message argument.
     */
    public static final String ARG_INTERNAL_MESSAGE_LABEL = "message";

    /**
     * This int argument passed in event {@link #ACTION_CALL_ERROR_EVENT}
     * <p>
     * {@code error code} indicates the type of error.
     */
    public static final String ARG_CODE_LABEL = "code";

    /**
     * This int argument passed in event {@link #ACTION_CALL_ERROR_EVENT}
     * <p>
     * {@code category} indicates when the error occurred.
     */
    public static final String ARG_CATEGORY_LABEL = "category";

    /**
     * This {@link CharSequence} argument passed in event
     * {@link #ACTION_CALL_ERROR_EVENT}
     * <p>
     * {@code title} indicates the title of the error message for the user.
     */
    public static final String ARG_USER_TITLE_LABEL = "userTitle";

    /**
     * This {@link CharSequence} argument passed in event
     * {@link #ACTION_CALL_CONTROL_EVENT}
     * <p>
     * {@code dtmf_sent} indicates the dtmf sent for Touch tone.
     */
    public static final String ARG_DTMF_SENT = "dtmf-sent";

    /**
     * This argument passed with event {@link #ACTION_CALL_CONTROL_EVENT} with event
     * {@link CallControlEvent#audioRouteUpdated} It indicates the audio route
     * within the call has been updated
     */
    public static final String ARG_AUDIO_ROUTE_UPDATE_LABEL = "AudioRoute";

    /**
     * This argument passed with event {@link #ACTION_AUTO_CALL_EVENT} with event
     * {@link AutoCallEvent#PREPARED}. It holds the auto-call delay in seconds.
     */
    public static final String ARG_AUTO_CALL_DELAY_SECS = "secs";

    /**
     * This argument passed with event {@link #ACTION_AUTO_CALL_EVENT}.
     */
    public static final String ARG_AUTO_CALL_EVENT_VALUE = "jgsdkAutoCallEventValue";

    /**
     * This argument passed with event {@link #ACTION_CALL_CONTROL_EVENT}.
     */
    public static final String ARG_CALL_CONTROL_EVENT_VALUE = "jgsdkCallControlEventValue";

    /**
     * This argument passed with event {@link #ACTION_CALL_STATE_CHANGED}.
     */
    public static final String ARG_CALL_STATE_VALUE = "jgsdkCallStateValue";
    /**
     * This action will be published when the remote display name changes.
     */
    public static final String ACTION_REMOTE_DISPLAY_NAME_CHANGED = "jgsdkRemoteDisplayNameChanged";
    /**
     * tag name for log.
     */
    public static final String TAG = "JabberGuestSDK";

    /**
     * Letters A to D are accepted in either case.
     */
    protected static final String ALLOWED_DTMF = "1234567890#*ABCDabcd";

    /**
     * The keypad tone volume is read from this stream.
     */
    public static final int AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;

    /**
     * Creates a Uri to identify a server and username in this format:
     * jabberguest://jabberguest.server.name?uri=user@example.com
     *
     * @param server             The Jabber Guest server name
     * @param uri                The user's jabber username
     * @param displayName        (otional) The custom display name, If none is assigned the
     *                           actual calling number will be shown in call screen
     * @param destinationAddress (optional) The value of the callerName query parameter
     * @return a Uri based on the provided server and userAddress
     */
    public static Uri createUri(String server, String uri, String displayName, String destinationAddress) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("jabberguest");
        builder.authority(server);
        builder.appendQueryParameter("uri", uri);
        if (!TextUtils.isEmpty(displayName)) {
            builder.appendQueryParameter("name", displayName);
        }
        if (!TextUtils.isEmpty(destinationAddress)) {
            builder.appendQueryParameter("callerName", destinationAddress);
        }

        return builder.build();
    }

    /**
     * Creates a Uri to identify a server and username in this format:
     * jabberguest://jabberguest.server.name?uri=user@example.com
     *
     * @param server      The Jabber Guest server name
     * @param uri         The user's jabber username
     * @param displayName (otional) The custom display name, If none is assigned the
     *                    actual calling number will be shown in call screen
     * @return a Uri based on the provided server and userAddress
     */
    public static Uri createUri(String server, String uri, String displayName) {
        return createUri(server, uri, displayName, null);
    }

    /**
     * Creates a Uri to identify a server and username in this format:
     * jabberguest://jabberguest.server.name?uri=user@example.com
     *
     * @param server The Jabber Guest server name
     * @param uri    The user's jabber username
     * @return a Uri based on the provided server and userAddress
     */
    public static Uri createUri(String server, String uri) {
        return createUri(server, uri, null);
    }

    /**
     * Null until the first registerReceiver; every publish method returns early while it is null.
     */
    private static LocalBroadcastManager mLBM;

    /**
     * Holds all seven supported actions; the one-argument registerReceiver uses it.
     */
    private static final IntentFilter DEFAULT_INTENT_FILTER = new IntentFilter();

    static {
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_INSTANCE_AVAILABLE);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_SERVER_CONFIGURATION_PREPARED);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_CALL_CONTROL_EVENT);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_CALL_STATE_CHANGED);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_CALL_ERROR_EVENT);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_AUTO_CALL_EVENT);
        DEFAULT_INTENT_FILTER.addAction(JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        registerReceiver(context, receiver, DEFAULT_INTENT_FILTER);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter callIntentFilter) {
        Iterator<String> it = callIntentFilter.actionsIterator();
        while (it.hasNext()) {
            String action = it.next();

            // Any action outside the seven supported ones rejects the whole filter before anything
            // is registered.
            if (!(action.equals(JabberGuestCall.ACTION_INSTANCE_AVAILABLE)
                    || action.equals(JabberGuestCall.ACTION_SERVER_CONFIGURATION_PREPARED)
                    || action.equals(JabberGuestCall.ACTION_CALL_STATE_CHANGED)
                    || action.equals(JabberGuestCall.ACTION_CALL_CONTROL_EVENT)
                    || action.equals(JabberGuestCall.ACTION_CALL_ERROR_EVENT)
                    || action.equals(JabberGuestCall.ACTION_AUTO_CALL_EVENT)
                    || action.equals(JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED))) {
                throw new IllegalArgumentException("Provided filter must only contain supported values");
            }
        }
        Log.d(JabberGuestCall.TAG, "registerReceiver " + receiver.toString());
        // The manager is created once from the application context and reused for every later
        // registration.
        context = context.getApplicationContext();
        if (mLBM == null) {
            mLBM = LocalBroadcastManager.getInstance(context);
        }
        mLBM.registerReceiver(receiver, callIntentFilter);
        // The replayed event reaches only this receiver, on the calling thread and with the
        // application context, not through the broadcast manager.
        if (callIntentFilter.matchAction(JabberGuestCall.ACTION_INSTANCE_AVAILABLE) && mInstance != null) {
            // The instance already exists. Resend the event for receivers registered late
           receiver.onReceive(context, new Intent(JabberGuestCall.ACTION_INSTANCE_AVAILABLE));
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Log.d(JabberGuestCall.TAG, "unregisterReceiver " + receiver.toString());
        // Nothing to do when no receiver was ever registered.
        if (mLBM != null) {
            mLBM.unregisterReceiver(receiver);
        }
    }

    // A single audio route manager is shared by all calls.
    protected static AudioRouteManager mAudioRoutingInstance = null;

    public static AudioRouteManager getAudioRouteManager(){
        return mAudioRoutingInstance;
    }

    /**
     * Creates instance of the class with associated Uri
     * <p>
     * Creates a Uri to identify a server and username in this format:
     * jabberguest://jabberguest.server.name?uri=12345
     * </p>
     * <p>
     * Creates a Uri with a caller name in this format:
     * jabberguest://jabberguest.server.name?uri=12345&callerName=67890
     * </p>
     *
     * @param uri  Jabber Guest uri to identify the server and calling number.
     * @param context The application context.
     * @return instance of the class
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static synchronized JabberGuestCall createInstance(Context context, Uri uri) {
        // Only an instance that is Disconnected or NotInitialized may be replaced; the three
        // blocking states are exactly the ones State.isActive reports.
        if (mInstance != null) {
            switch (mInstance.getState()) {
                case GuestCallStateDisconnecting:
                case GuestCallStateConnected:
                case GuestCallStateConnecting:
                    throw new IllegalStateException(
                            "Cannot create new JabberGuestCall instance until the existing instance has been ended.");
                default:
                    break;
            }
        }

        // Release the sound resources of the previous instance.
        if (mInstance != null) {
            mInstance.mSoundPool.release();
            mInstance.mSoundPoolMap.clear();
        }

        // Order matters: init enables rotation tracking, which reports the current rotation to
        // onRotationChanged at once, and telephony audio and the route manager are set up before
        // the instance is announced.
        mInstance = JcfJabberGuestCall.createInstance(context, uri);
        mInstance.init(context);

        mInstance.initTelephonyAudio(context);

        // The route manager is built once from the application context and kept across later
        // instances.
        if (mAudioRoutingInstance == null) {
            mAudioRoutingInstance = new AudioRouteManager(context.getApplicationContext());
        }

        mInstance.publishNewInstanceAvailable();

        return mInstance;
    }

    /**
     * Gets the instance of the single class permitted, or {@code null} if the
     * class is not instantiated
     */
    public static synchronized JabberGuestCall getInstance() {
        return mInstance;
    }

    /**
     * Written only by createInstance; getInstance reads it under the class lock.
     */
    protected static JabberGuestCall mInstance;

    // Only valid characters can be sent through touch tone.
    protected static boolean isValidDTMF(char digit) {
        return (ALLOWED_DTMF.indexOf(digit) >= 0);
    }

    public static boolean instanceExists() {
        return mInstance != null;
    }

    /**
     * This enum defines the orientations for video capture.
     *
     */
    public enum CaptureOrientation {
        auto,

        up,

        left,

        down,

        right
    }

    public enum CallControlEvent {
        audioMuted,
        audioUnmuted,
        videoMuted,
        videoUnmuted,
        dtmfSent,
        streamsUpdated,
        audioRouteUpdated, /* carries the AudioRouteType under ARG_AUDIO_ROUTE_UPDATE_LABEL */
        cameraSwitched,
        remoteScreenShareStarted,
        remoteScreenShareEnded,
        videoControlEnabled,
        videoControlDisabled
    }

    public enum AutoCallEvent {
        PREPARED,
        EXECUTED,
    }

    public enum AudioRouteType {
        speaker(R.string.jgsdk_speaker, R.drawable.jgsdk_ic_menu_speaker_normal),
        earphone(R.string.jgsdk_earphone, R.drawable.jgsdk_ic_menu_earphone),
        /**
         * Each route carries a string and a drawable resource id.
         */
        bluetooth(R.string.jgsdk_bluetooth, R.drawable.jgsdk_ic_menu_bluetooth),;

        final int label;
        final int drawable;

        AudioRouteType(int label, int drawable) {
            this.label = label;
            this.drawable = drawable;
        }
    }

    /**
     * This enum lists out the various states of the calls.
     *
     */
    public enum State {
        GuestCallStateDisconnected,

        GuestCallStateConnecting,

        GuestCallStateConnected,

        GuestCallStateDisconnecting,

        GuestCallStateNotInitialized;

        public boolean isActive() {
            // These are the states in which createInstance refuses to replace the instance.
            return this == GuestCallStateConnecting
                    || this == GuestCallStateConnected
                    || this == GuestCallStateDisconnecting;
        }
    }

    private void publishNewInstanceAvailable() {
        Log.d(JabberGuestCall.TAG, "JabberGuestCall newInstanceAvailable");
        // Events are dropped, not queued, until the first registerReceiver creates the manager; a
        // receiver registered later still learns of the instance through the replay in
        // registerReceiver.
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_INSTANCE_AVAILABLE);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    protected void publishServerConfigurationPrepared() {
        Log.d(JabberGuestCall.TAG, "JabberGuestCall serverConfigurationPrepared");
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_SERVER_CONFIGURATION_PREPARED);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    protected void publishRemoteDisplayNameChanged() {
        Log.d(JabberGuestCall.TAG, "JabberGuestCall publishRemoteDisplayNameChanged");
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_REMOTE_DISPLAY_NAME_CHANGED);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    private void publishCallStateChanged(final State callState) {
        Log.d(JabberGuestCall.TAG, String.format("JabberGuestCall callStateChanged %s", callState));
        if (mLBM == null) {
            return;
        }

        // State changes are only published by the global instance, or by any instance while none is set.
        if (this != mInstance && mInstance != null) {
            // An instance that createInstance has replaced stays silent from then on.
            return;
        }

        final Intent intent = new Intent(ACTION_CALL_STATE_CHANGED);
        intent.putExtra(ARG_CALL_STATE_VALUE, callState);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    protected void publishAutoCallEvent(AutoCallEvent event) {
        publishAutoCallEvent(event, null);
    }

    protected void publishAutoCallEvent(AutoCallEvent event, String extra, String data) {
        Bundle bundle = new Bundle(1);
        bundle.putString(extra, data);
        publishAutoCallEvent(event, bundle);
    }

    protected void publishAutoCallEvent(final AutoCallEvent event, final Bundle bundle) {
        Log.d(JabberGuestCall.TAG, String.format("JabberGuestCall autoCallEvent %s", event));
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_AUTO_CALL_EVENT);
        if (bundle != null) {
            // Extras must be replaced before the event value is added, since the reverse order
            // would wipe it; a bundle key equal to ARG_AUTO_CALL_EVENT_VALUE is overwritten by the
            // event.
            intent.replaceExtras(bundle);
        }
        intent.putExtra(ARG_AUTO_CALL_EVENT_VALUE, event);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    protected void publishCallControlEvent(final CallControlEvent event, final Bundle bundle) {
        Log.d(JabberGuestCall.TAG, String.format("JabberGuestCall callControlEvent %s", event));
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_CALL_CONTROL_EVENT);
        if (bundle != null) {
            // Same order as for auto-call events: replacing extras afterwards would drop the event
            // value, and a bundle key equal to ARG_CALL_CONTROL_EVENT_VALUE is overwritten.
            intent.replaceExtras(bundle);
        }
        intent.putExtra(ARG_CALL_CONTROL_EVENT_VALUE, event);
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    protected void publishCallControlEvent(CallControlEvent event) {
        publishCallControlEvent(event, null);
    }

    protected void publishCallControlEvent(CallControlEvent event, String extra, String data) {
        Bundle bundle = new Bundle(1);
        bundle.putString(extra, data);
        publishCallControlEvent(event, bundle);
    }

    protected void publishCallErrorEvent(final Bundle bundle) {
        Log.d(JabberGuestCall.TAG, "JabberGuestCall callErrorEvent");
        if (mLBM == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_CALL_ERROR_EVENT);
        if (bundle != null) {
            intent.replaceExtras(bundle);
        }
        fireRunnableOnMainThread(new Runnable() {
            public void run() {
                mLBM.sendBroadcastSync(intent);
            }
        });
    }

    /**
     * sendBroadcastSync runs receivers on the calling thread, so this makes every event reach
     * receivers on the main thread: at once when already there, otherwise later through the
     * main-looper handler.
     */
    private void fireRunnableOnMainThread(final Runnable runnable) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private boolean isValidToUri(Uri toUri) {
        // Only the jabberguest and jabberc schemes pass; a null Uri or one without a scheme fails.
        if (toUri == null || toUri.getScheme() == null) {
            return false;
        } else if ("jabberguest".equals(toUri.getScheme())) {
            // Jabber guest scheme
            return true;
        } else if ("jabberc".equals(toUri.getScheme())) {
            // Jabber legacy scheme
            return true;
        }
        return false;
    }

    /**
     * These strings name stored preferences; changing either loses flags already saved on devices.
     */
    protected static final String PREF_VIDEO_LICENSE = "JabberGuestVideoLicense";
    protected static final String VIDEO_LICENSE_IS_DISABLE = "VideoLicenseIsDiabled";
    protected static JabberGuestInvalidCertificateCallback mJGSDKInvalidCertCallback = null;

    public static void registerInvalidCertificateHandler(JabberGuestInvalidCertificateCallback callback) {
        mJGSDKInvalidCertCallback = callback;
    }

    public static void unregisterInvalidCertificateHandler(JabberGuestInvalidCertificateCallback callback) {
        // A null argument clears any handler; a different handler leaves the current one in place.
        if (callback == mJGSDKInvalidCertCallback || callback == null) {
            mJGSDKInvalidCertCallback = null;
        }
    }

    public static void disableVideoLicenseActivation(Context context) {
        Log.d(JabberGuestCall.TAG, "setVideoLicenseIsDisabled");
        // apply writes to disk asynchronously, but reads through the same preferences see the new
        // value at once.
        context.getSharedPreferences(JabberGuestCall.PREF_VIDEO_LICENSE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(VIDEO_LICENSE_IS_DISABLE, true)
                .apply();
        Log.d(JabberGuestCall.TAG, String.format("%s=%b", JabberGuestCall.VIDEO_LICENSE_IS_DISABLE, true));
    }


    protected static boolean checkActivation(Context context) {
        if (context != null) {
            Log.d(JabberGuestCall.TAG, "checkActivation");
            SharedPreferences mSharedpreferences = context.getSharedPreferences(JabberGuestCall.PREF_VIDEO_LICENSE, Context.MODE_PRIVATE);
            Log.d(JabberGuestCall.TAG, String.format("%s=%b", JabberGuestCall.VIDEO_LICENSE_IS_DISABLE, mSharedpreferences.getBoolean(JabberGuestCall.VIDEO_LICENSE_IS_DISABLE, false)));
            // With no stored flag, activation stays on.
            return !mSharedpreferences.getBoolean(JabberGuestCall.VIDEO_LICENSE_IS_DISABLE, false);
        }
        // A null context skips the check and reports activation as allowed.
        Log.w(JabberGuestCall.TAG, "Applicaton context is null, skip Video license check");
        return true;
    }

    /**
     * This interface defines the callback for 'onInvalidCertificate' to handle
     * the invalid server certificates and register the callback using
     * registerInvalidCertificateHandler().
     */
    public interface JabberGuestInvalidCertificateCallback {
        /**
         * This function is invoked when an invalid certificates event occurred.
         *
         * @param host                host name, could be from URI or IP
         * @param callType            public short description for given source, like Gateway etc.
         * @param subject             The identity, i.e subject field on certificate
         * @param issuer              Trusted entitify, cetificate root identity, i.e certificate issuer on valid certificate
         * @param altsubject          SAN, Subject Alternative Name
         * @param certificateFeatures The fields on the certificate that is either not available, or matches the certificate identity.
         */
        public void onInvalidCertificate(final String host,
                                         final String callType, final String subject,
                                         final String issuer, List<String> altsubject,
                                         String digest, List<String> certificateFeatures,
                                         boolean isChainInvalid);
    }

    protected SoundPool mSoundPool;
    protected SparseIntArray mSoundPoolMap;
    protected AudioManager mAudioManager;

    protected String mToDisplayName;
    /**
     * This variable stores the last state changed event. Synchronize on mStateLock when reading
     * and writing.
     */
    protected State mState = State.GuestCallStateDisconnected;
    private final Object mStateLock = new Object();

    protected Uri mToUri = null;

    protected String mAddress = null;

    /**
     * Zero until the call first connects.
     */
    private long mElapsedRealtimeAtStart;

    // android handler used to fire actions on UI thread
    protected Handler mHandler;

    private RotationManager mRotationManager = null;

    protected JabberGuestCall(Context context, Uri toUri) {
        // Twenty slots cover the twelve keypad tones loaded in initTelephonyAudio.
        mSoundPoolMap = new SparseIntArray(20);

        if (!isValidToUri(toUri)) {
            throw new IllegalArgumentException("toUri must be in the form of jabberguest://jabberguest.server.name?uri=user@example.com");
        }
        mToUri = toUri;
        mAddress = mToUri.getQueryParameter("uri");
        String name = mToUri.getQueryParameter("name");
        // With no "name" parameter the uri value is shown; if both are missing the display name is
        // null.
        mToDisplayName = TextUtils.isEmpty(name) ? mAddress : name;

        // Bound to the main looper, so runnables posted from any thread run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        // mState already starts as Disconnected, so this call returns at the equality check and
        // publishes nothing.
        setState(State.GuestCallStateDisconnected);

        // Created without listening; init enables it.
        mRotationManager = new RotationManager(context);
    }

    protected void init(Context context) {
        mRotationManager.enable();
    }

    public void setGlobalLoggingEnabled(boolean enabled) {
        Log.setGlobalLoggingEnable(enabled);
    }

    protected void initTelephonyAudio(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With one stream, at most one tone plays at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);

        for (TelephonyAudio telephonyAudio : TelephonyAudio.values()) {
            // SoundPool loads asynchronously, so a key pressed before its tone has loaded may play
            // nothing.
            int soundID = mSoundPool.load(context, telephonyAudio.getAudioFileID(), 1);
            // Keys are the character codes, so '#' is stored under 35 and '1' under 49.
            mSoundPoolMap.put(telephonyAudio.getCharacter(), soundID);
        }
    }

    // Tracks the display rotation and forwards changes to onRotationChanged.
    private class RotationManager extends OrientationEventListener {
        private WindowManager mWindowManager;
        /**
         * -1 is no valid display rotation, which ranges only from 0 to 3.
         */
        private int mCurrentRotation = -1;


        public RotationManager(Context context) {
            super(context);
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Sensor degrees are ignored; only a change of the display rotation, 0 to 3, reaches
            // onRotationChanged.
            int rotation = mWindowManager.getDefaultDisplay().getRotation();
            if (rotation != mCurrentRotation) {
                updateRotation(rotation);
            }
        }

        @Override
        public void enable() {
            // The current rotation is reported even when unchanged, so init and each switch back
            // to auto resend it before sensor updates start.
            int rotation = mWindowManager.getDefaultDisplay().getRotation();
            updateRotation(rotation);
            super.enable();
        }

        private void updateRotation(int rotation) {
            mCurrentRotation = rotation;
            onRotationChanged(mCurrentRotation);
        }
    };

    // Handle per call specific operation on screen rotation.
    protected abstract void onRotationChanged(int rotation);

    // Set the capture orientation.
    public void setCaptureOrientation(CaptureOrientation orientation) {
        if (orientation == CaptureOrientation.auto) {
            mRotationManager.enable();
        } else {
            // Sensor updates stop so the display rotation cannot override the fixed value.
            mRotationManager.disable();

            // Values follow the display rotation codes from getRotation; left is a 90-degree turn.
            int newRotation = Surface.ROTATION_0;
            switch (orientation) {
                case up:
                    newRotation = Surface.ROTATION_0;
                    break;
                case left:
                    newRotation = Surface.ROTATION_90;
                    break;
                case down:
                    newRotation = Surface.ROTATION_180;
                    break;
                case right:
                    newRotation = Surface.ROTATION_270;
                    break;
                // auto is handled above, so no enum value reaches here.
                default:
                    break;
            }

            onRotationChanged(newRotation);
        }
    }

    // Set texture view for self preview.
    public void setSelfTextureView(android.view.TextureView renderView) {
        setSelfTextureView(renderView, null);
    }

    // Set texture view for remote preview.
    public void setRemoteTextureView(android.view.TextureView renderView) {
        setRemoteTextureView(renderView, null);
    }

    // Set texture view for remote screen sharing.
    public void setRemoteScreenShareTextureView(android.view.TextureView renderView) {
        setRemoteScreenShareTextureView(renderView, null);
    }

    // Set texture view for self preview and listen rendering status.
    public abstract void setSelfTextureView(android.view.TextureView renderView, RenderCallbacks listener);

    // Set texture view for remote preview and listen rendering status.
    public abstract void setRemoteTextureView(android.view.TextureView renderView, RenderCallbacks listener);

    // Set texture view for remote screen sharing and listen rendering status.
    public abstract void setRemoteScreenShareTextureView(android.view.TextureView renderView, RenderCallbacks listener);

    // Update the call context.
    public abstract void registerContext(Context context);

    /**
     * Returns the current state of the call.
     *
     * @return the call state
     */
    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    protected final void setState(State newState) {
        synchronized (mStateLock) {
            // Only the Disconnecting to Disconnected transition stops rotation tracking; other
            // routes into Disconnected leave it running.
            if (newState == State.GuestCallStateDisconnected
                    && mState == State.GuestCallStateDisconnecting) {
                this.finish();
            }

            // A repeated state is neither logged nor published.
            if (newState == mState) {
                return;
            }

            Log.d(JabberGuestCall.TAG, String.format("JabberGuestCall %s setState() %s => %s", this, mState,
                    newState));
            mState = newState;

            // Re-entering Connected restarts the clock that getStatistics measures from.
            if (mState == State.GuestCallStateConnected) {
                mElapsedRealtimeAtStart = SystemClock.elapsedRealtime();
            }

            publishCallStateChanged(mState);

            // Communication audio mode only while the call is connected.
            if (null != mAudioManager) {
                // mAudioManager stays null until initTelephonyAudio, so state changes before that
                // leave the audio mode alone.
                mAudioManager
                        .setMode(mState != State.GuestCallStateConnected ? AudioManager.MODE_NORMAL
                                : AudioManager.MODE_IN_COMMUNICATION);
            }

        }
    }

    /**
     * Returns the Uri the call was created with.
     *
     * @return toUri
     */
    public Uri getToUri() {
        return mToUri;
    }

    public class CallStatistics {
        public long mElaspedRealtimeAtStart;
        public long mDuration;

        public int audioReceivePacketsLost;
        public float audioReceivePercentLost;
        public float audioReceiveCumPercentLost;
        public int audioReceiveJitter;
        public int audioReceivePacketsReceived;
        public int audioReceiveBitrate;

        public int audioTransmitPacketsLost;
        public float audioTransmitPercentLost;
        public float audioTransmitCumPercentLost;
        public int audioTransmitJitter;
        public int audioTransmitPacketsReceived;
        public int audioTransmitBitrate;
        public int audioTransmitSentPackets;
        public int audioTransmitRoundTrip;

        public int videoReceivePacketsLost;
        public float videoReceivePercentLost;
        public float videoReceiveCumPercentLost;
        public int videoReceiveJitter;
        public int videoReceivePacketsReceived;
        public int videoReceiveBitrate;

        public int videoTransmitPacketsLost;
        public float videoTransmitPercentLost;
        public float videoTransmitCumPercentLost;
        public int videoTransmitJitter;
        public int videoTransmitPacketsReceived;
        public int videoTransmitBitrate;
        public int videoTransmitSentPackets;
        public int videoTransmitRoundTrip;

        public int shareReceivePacketsLost;
        public float shareReceivePercentLost;
        public float shareReceiveCumPercentLost;
        public int shareReceiveJitter;
        public int shareReceivePacketsReceived;
        public int shareReceiveBitrate;

        public int audioReceiveCodecType;
        /**
         * -1 and empty strings mark values not yet filled by setSessionStatistics.
         */
        public int audioReceiveCodecPayloadType = -1;
        public String audioReceiveCodecName = "";
        public int audioReceiveCodecClockRate;

        public int audioTransmitCodecType;
        public int audioTransmitCodecPayloadType = -1;
        public String audioTransmitCodecName = "";
        public int audioTransmitCodecClockRate;

        public int videoReceiveCodecType;
        public int videoReceiveCodecPayloadType = -1;
        public String videoReceiveCodecName = "";
        public float videoReceiveFramesPerSecond = -1;
        public int videoReceiveCodecClockRate;
        public int videoReceiveFrameHeight = -1;
        public int videoReceiveFrameWidth = -1;

        public int videoTransmitCodecType;
        public int videoTransmitCodecPayloadType = -1;
        public String videoTransmitCodecName = "";
        public float videoTransmitFramesPerSecond = -1;
        public int videoTransmitCodecClockRate;
        public int videoTransmitFrameHeight = -1;
        public int videoTransmitFrameWidth = -1;

        public int shareReceiveCodecType;
        public int shareReceiveCodecPayloadType = -1;
        public String shareReceiveCodecName = "";
        public float shareReceiveFramesPerSecond = -1;
        public int shareReceiveCodecClockRate;
        public int shareReceiveFrameHeight = -1;
        public int shareReceiveFrameWidth = -1;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Current Call Statistics:").append("\n");

            // Every declared field is printed, in the order reflection returns, which need not
            // match the source order.
            for (Field field : getClass().getDeclaredFields()) {
                builder.append(field.getName()).append("=");
                try {
                    // A field that cannot be read prints "Unknown" instead of aborting the whole
                    // dump.
                    builder.append(field.get(this));
                } catch (IllegalArgumentException e) {
                    builder.append("Unknown");
                } catch (IllegalAccessException e) {
                    builder.append("Unknown");
                }
                builder.append("\n");
            }
            builder.append("\n");
            return builder.toString();
        }

    }

    /*
     *	Returns the call statistics. The duration is the difference between
     *	SystemClock.elapsedRealtime() when the call connected and
     *	SystemClock.elapsedRealtime() when calling getStatistics().
     */
    public synchronized CallStatistics getStatistics() {
        CallStatistics statistics = new CallStatistics();

        statistics.mElaspedRealtimeAtStart = mElapsedRealtimeAtStart;
        // Counted from the last entry into Connected; connected at 10000 ms and queried at 70000
        // ms gives 60000. Before any connection the start is 0, so the value equals the time since
        // boot.
        statistics.mDuration = SystemClock.elapsedRealtime() - mElapsedRealtimeAtStart;
        if (JabberGuestCall.mInstance != null) {
            // The figures are filled by the current global instance, which may differ from the
            // instance this method was called on.
            JabberGuestCall.mInstance.setSessionStatistics(statistics);
        }
        return statistics;
    }


    protected abstract void setSessionStatistics(CallStatistics statistics);

    public String getToDisplayName() {
        return mToDisplayName;
    }

    /*
     * DTMF tones that are loaded into the SoundPool.
     */
    protected enum TelephonyAudio {
        DTMF_AUDIO_1(R.raw.jgsdk_dtmf_1, '1'),
        DTMF_AUDIO_2(R.raw.jgsdk_dtmf_2, '2'),
        DTMF_AUDIO_3(R.raw.jgsdk_dtmf_3, '3'),
        DTMF_AUDIO_4(R.raw.jgsdk_dtmf_4, '4'),
        DTMF_AUDIO_5(R.raw.jgsdk_dtmf_5, '5'),
        DTMF_AUDIO_6(R.raw.jgsdk_dtmf_6, '6'),
        DTMF_AUDIO_7(R.raw.jgsdk_dtmf_7, '7'),
        DTMF_AUDIO_8(R.raw.jgsdk_dtmf_8, '8'),
        DTMF_AUDIO_9(R.raw.jgsdk_dtmf_9, '9'),
        DTMF_AUDIO_0(R.raw.jgsdk_dtmf_0, '0'),
        DTMF_AUDIO_hash(R.raw.jgsdk_dtmf_hash, '#'),
        DTMF_AUDIO_star(R.raw.jgsdk_dtmf_star, '*');

        private final int mAudioFileID;
        private final char mCharacter;

        public char getCharacter() {
            return mCharacter;
        }

        public int getAudioFileID() {
            return mAudioFileID;
        }

        TelephonyAudio(int audioFileID, char character) {
            this.mAudioFileID = audioFileID;
            this.mCharacter = character;
        }
    }

    // Play the tone of the pressed key when the ringer mode is normal.
    protected void playKeyPadSound(char keyPressed) {
        if (mAudioManager == null || mSoundPoolMap == null)
            return;
        // Tones play only in normal ringer mode; silent and vibrate just log.
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                // Only the twelve tones in TelephonyAudio are loaded; A to D pass isValidDTMF but
                // have no tone of their own.
                Integer keyPadSoundID = mSoundPoolMap.get(keyPressed);
                if (keyPadSoundID != null)
                    playAudioFile(keyPadSoundID, 0);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                Log.d(JabberGuestCall.TAG, "Ringer is silent.");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.d(JabberGuestCall.TAG, "Ringer is on vibrate.");
                break;
        }
    }


    /**
     * Play a sound loaded into the SoundPool.
     *
     * @param sound    sound id in the SoundPool.
     * @param loop     loop count, 0 plays once.
     * @return Returns stream id.
     */
    private int playAudioFile(int sound, int loop) {
        // Stays 0 when audio is not set up, in which case nothing is played.
        int streamId = 0;
        if (mAudioManager != null && mSoundPool != null) {
            streamId = mSoundPool.play(sound,
                    mAudioManager.getStreamVolume(JabberGuestCall.AUDIO_STREAM),
                    mAudioManager.getStreamVolume(JabberGuestCall.AUDIO_STREAM), 1, loop, 1f);
        }
        return streamId;
    }

    // Update the call control event and inform the client app.
    public void audioRouteUpdated(AudioRouteType currentRoute) {
        // A null route publishes nothing.
        if (currentRoute == null)
            return;
        Bundle extras = new Bundle();
        // Receivers read the route back with getSerializableExtra under
        // ARG_AUDIO_ROUTE_UPDATE_LABEL.
        extras.putSerializable(ARG_AUDIO_ROUTE_UPDATE_LABEL, currentRoute);
        publishCallControlEvent(CallControlEvent.audioRouteUpdated, extras);

    }

    protected void finish() {
        // Stops sensor callbacks; a later init or auto capture orientation turns them back on.
        if (mRotationManager != null) {
            mRotationManager.disable();
        }
    }

    // Start to make the call.
    public abstract boolean start();

    // Ends the call.
    public abstract void end();

    // Cancel auto call.
    public abstract void cancelAutoCall();

    // Get auto call delay time here.
    public abstract int getAutoCallDelayTime();

    // Return auto call status.
    public abstract boolean isAutoCallPrepared();

    // Return video control status, whether the video control is enabled/disabled.
    public abstract boolean isVideoControlEnabled();

    // Check if local video is active
    public abstract boolean isLocalVideoActive();

    // Check if remote video is active
    public abstract boolean isRemoteVideoActive();

    // Check if remote share is active
    public abstract boolean isRemoteScreenShareActive();

    // Mute the video.
    public abstract void muteVideo();

    // Enable the video.
    public abstract void unmuteVideo();

    // Mute the audio.
    public abstract void muteAudio();

    // Enable the audio.
    public abstract void unmuteAudio();

    // Return true if audio is muted otherwise return false.
    public abstract boolean isAudioMuted();

    // Return true if video is muted otherwise return false.
    public abstract boolean isVideoMuted();

    // Switch the video capture device.
    public abstract void switchCamera();

    // Get the source(Front Camera or Rear Camera) being used for capture. Returns true if front camera is in use otherwise false.
    public abstract boolean isFrontCamera();

    // Check if the camera can be switched. Some platforms have only a single capture device.
    public abstract boolean canSwitchCamera();

    // Check if the server configuration is prepared for this call.
    public abstract boolean isServerConfigPrepared();

    // Set the caller name.
    public abstract void setCallerName(String callerName);

    // Start capturing local audio & video.
    public abstract void preview();

    // Send the Digits - DTMF (Dial Tone Multi Frequency) to the recipient device.
    public abstract void sendDigits(String sdpDtmf);

    // Accept a certificate verification failure.
    public abstract void acceptInvalidCertificate(String host, String PEMCertificate);

    // Reject a certificate verification failure.
    public abstract void rejectInvalidCertificate();

}
