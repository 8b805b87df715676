/*
 * A started service that keeps a call's foreground notification in step with call state
 * broadcasts, ends the call when the phone goes off hook, and mutes video while the proximity
 * sensor reports something near. A single receiver dispatches each broadcast action to a process
 * method, and the state-related ones funnel into updateNewJabberGuestCallState, which shows or
 * clears the notification. onStartCommand stores the start id and pending intent used by the
 * notification and sets up the handler and sensor listener that the proximity logic relies on. The
 * proximity path and the call-control path share mProximityTriggeredMute, so leaving proximity
 * undoes a mute only when the flag is still set.
 */
package com.cisco.jabber.guest.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

public class CallService extends Service implements SensorEventListener {

    /**
     * Extra key under which the starter passes a PendingIntent; it becomes the notification's
     * content intent, and without it the notification gets a null one.
     */
    public static final String ARG_PENDING_INTENT_FOR_NOTIFICATION
            = "pending-intent-for-notification";

    @Override public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same receiver is registered twice, through JabberGuestCall for its call actions and
        // with the filter below for phone state; onDestroy undoes both, so the registrations must
        // stay paired.
        JabberGuestCall.registerReceiver(this.getApplicationContext(), mBroadcastReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground uses this as the notification id, so each new start command changes the
        // id used by later notifications.
        this.mStartId = startId;
        // A sticky restart delivers a null intent, in which case the previously stored pending
        // intent is kept.
        if (intent != null) {
            mPendingIntent = intent.getParcelableExtra(ARG_PENDING_INTENT_FOR_NOTIFICATION);
        }
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Created on the thread running onStartCommand, so the delayed mute runnable runs on that
        // thread.
        mHandler = new Handler();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is set in setCallNotification and cleared in clearCallNotification, so
        // foreground state is dropped only if it was entered.
        if (mIsNotificationVisible) {
            clearCallNotification();
        }
        JabberGuestCall.unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mBroadcastReceiver);
        mSensorManager.unregisterListener(this);
    }

    private void processNewInstanceAvailable(Intent intent) {
        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
        // A newly available call is treated as if its current state had just been broadcast, so a
        // call already connecting gets its notification at once.
        updateNewJabberGuestCallState(jabberGuestCall, jabberGuestCall.getState());
    }

    private void processCallStateChanged(Intent intent) {
        // The state is read from the broadcast extra rather than from the instance, so it is the
        // value at the time of the broadcast.
        JabberGuestCall.State state = (JabberGuestCall.State)
                intent.getSerializableExtra(JabberGuestCall.ARG_CALL_STATE_VALUE);

        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();

        updateNewJabberGuestCallState(jabberGuestCall, state);
    }

    private void processRemoteDisplayNameChanged() {
        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
        if (jabberGuestCall != null) {
            updateNewJabberGuestCallState(jabberGuestCall, jabberGuestCall.getState());
        }
    }

    private void updateNewJabberGuestCallState(JabberGuestCall jabberGuestCall,
            JabberGuestCall.State state) {
        // Connecting puts the service in the foreground with the call notification; Connected (and a
        // new remote name) posts it again, now with the pending intent of onStartCommand.
        // Disconnecting removes the notification and stops the service.
        switch (state) {
            case GuestCallStateConnecting:
            case GuestCallStateConnected:
                setCallNotification();
                break;
            case GuestCallStateDisconnecting:
                clearCallNotification();
                stopSelf();
                break;
            default:
                break;
        }
    }

    private void processCallControlEvent(Intent intent) {
        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
        if (jabberGuestCall != null) {
            // Any unmute resets the flag, so a later far reading only unmutes after a new
            // sensor-caused mute.
            if (jabberGuestCall.isVideoMuted() == false) {
                // We unmuted video - reset flag
                mProximityTriggeredMute = false;
            }
        }
    }

    private void processCallErrorEvent(Intent intent) {

    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
                processNewInstanceAvailable(intent);

            } else if (JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
                processCallStateChanged(intent);

            } else if (JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
                processCallControlEvent(intent);

            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String tmStatus = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only off hook, when a phone call is answered or dialed, ends the guest call;
                // ringing and idle are ignored.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(tmStatus)) {

                    JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();

                    if (jabberGuestCall != null) {
                        jabberGuestCall.end();
                    }
                }
            } else if (JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
                processCallErrorEvent(intent);

            } else if (JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED.equals(action)) {
                processRemoteDisplayNameChanged();
            }
        }
    };

    private int mStartId = -1;

    private boolean mIsNotificationVisible = false;

    private PendingIntent mPendingIntent;

    protected void setCallNotification() {
        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
        String appName = getResources().getString(getApplicationInfo().labelRes);
        // Falls back to an empty string so the format below still fills its placeholder when no
        // call exists.
        String displayName = jabberGuestCall != null ? jabberGuestCall.getToDisplayName() : "";

        String ticker = getResources().getString(getApplicationInfo().labelRes);

        // Android O and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id given to the builder below; creating an existing channel
            // again changes nothing, so this can run on every state update.
            String channelId = "Jabber Guest";
            CharSequence channelName = ticker;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager =  getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Jabber Guest");
        builder.setContentTitle(appName);
        builder.setContentText(String.format(getString(R.string.jgsdk_call_with), displayName));
        builder.setSmallIcon(R.drawable.jgsdk_ic_stat_notify_jabber_guest);
        builder.setContentIntent(mPendingIntent);
        builder.setOngoing(true);

        // Posting under the same id replaces the shown notification, which is how Connected and a
        // new remote name refresh its text.
        startForeground(mStartId, builder.build());
        mIsNotificationVisible = true;
    }

    protected void clearCallNotification() {
        // Passing true removes the notification together with the foreground state.
        stopForeground(true);
        mIsNotificationVisible = false;
    }

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private boolean mProximityTriggeredMute = false;
    private Handler mHandler;

    /**
     * Runs one second after the latest near reading; it does nothing when video is already muted,
     * so a mute the user made is never flagged as sensor-caused.
     */
    Runnable mMuteVideoRunnable = new Runnable() {
        @Override
        public void run() {
            JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
            if (jabberGuestCall == null) {
                return;
            }

            if (jabberGuestCall.isVideoMuted() == false) {
                mProximityTriggeredMute = true;
                jabberGuestCall.muteVideo();
            }
        }
    };
    /**
     * Uptime of the first sensor event seen; 0 means none has arrived yet.
     */
    private long mFirstProximityChangedEvent = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {

        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();
        if (jabberGuestCall == null) {
            return;
        }

        // For a proximity sensor this is the distance in centimetres; many sensors report only 0
        // or their maximum range.
        float distance = event.values[0];

        float maxRange = event.sensor.getMaximumRange();
        // these models get a fixed maximum range instead of the reported one
        if (Build.MODEL.startsWith("SM-G800") ||
            Build.MODEL.equals("XP7700") ||
            Build.MODEL.equals("Smart-Ex 01")) {
            // With maxRange 5, a reading of 3 counts as near and a reading of 5 or more as far.
            maxRange = 5;
        }

        // Time since boot, so the window below is measured in real time.
        long timestamp = SystemClock.elapsedRealtime();
        if (mFirstProximityChangedEvent == 0) {
            mFirstProximityChangedEvent = timestamp;
        } else {
            // Example: first event at 10000 ms; a 0 reading at 10300 gives 300 and is dropped,
            // while one at 10600 gives 600 and counts as near. Non-zero readings are never dropped
            // here.
            long samplingPeriod = timestamp - mFirstProximityChangedEvent;
            // readings of 0 within the first 500 ms after the first event are ignored
            if (distance == 0 && samplingPeriod < 500) {
                return;
            }
        }

        // Each near reading removes and reposts the runnable, so the mute fires 1000 ms after the
        // last near reading unless a far reading cancels it first.
        if (distance < maxRange) {
            // proximity
            mHandler.removeCallbacks(mMuteVideoRunnable);
            mHandler.postDelayed(mMuteVideoRunnable, 1000);
        } else {
            // not proximity
            mHandler.removeCallbacks(mMuteVideoRunnable);

            // Unmutes only when video is muted and the mute came from the runnable; the flag is
            // not cleared here but by the control event that follows the unmute.
            if (jabberGuestCall.isVideoMuted()) {
                if (mProximityTriggeredMute) {
                    jabberGuestCall.unmuteVideo();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
