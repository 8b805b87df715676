/*
 * Robolectric tests of the foreground CallService during an answered call. One test checks that a
 * phone call going off hook ends the call. The other checks that the proximity sensor stops video
 * when the phone is near and restarts it when moved away. InCall.service runs the service that the
 * Call tap started, so its listeners are live before events are sent.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallServiceTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    @Test
    public void aPhoneCallGoingOffHookEndsTheCall() {
        MainActivity activity = InCall.connect(InCall.ALICE);
        // Must come after connect, because it runs the service intent that the Call tap queued.
        InCall.service();

        // Simulates the device's phone going off hook. The call must become inactive and the
        // activity must finish.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        Phone.settle();

        assertFalse(JabberGuestCall.getInstance().getState().isActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nearTheEarVideoStopsAfterASecondAndRestartsWhenMovedAway() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a maximum range of 5 is registered before connecting, so the
        // service can find it when it starts.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        MainActivity activity = InCall.connect(InCall.ALICE);
        InCall.service();

        // A reading of 0 is near. The later reading of 5, the maximum range, is away.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        // The two steps, 800 and then 300, bracket the delay. Video must still be sending after
        // the first step and stopped after the second.
        Phone.advance(800);
        assertFalse(JabberGuestCall.getInstance().isVideoMuted());
        Phone.advance(300);
        assertTrue(InCall.shown(activity, R.id.jgsdk_video_stopped_text));

        // Moving away hides the stopped text and unmutes video.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        Phone.settle();
        assertFalse(InCall.shown(activity, R.id.jgsdk_video_stopped_text));
        assertFalse(JabberGuestCall.getInstance().isVideoMuted());
    }
}
