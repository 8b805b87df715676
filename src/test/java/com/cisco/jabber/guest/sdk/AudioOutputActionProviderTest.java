/*
 * Checks the in-call audio output menu item against a Robolectric audio manager and Bluetooth
 * stack. choose opens the item's route list, checks its labels, picks one, and returns the
 * resource behind the item's new icon. The test adds a connected headset partway through, so the
 * list must grow between picks, then ends with a SCO disconnect broadcast. The After method ends
 * the call even when an assertion fails.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioOutputActionProviderTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    /** Opens the audio output item, checks the routes it lists, picks one and returns the item's icon. */
    private static int choose(MainActivity activity, int index, String... routes) {
        assertTrue(Phone.tap(activity, "Audio output"));
        // The route list is read from the most recent alert dialog, which the tap just opened.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < routes.length; i++) {
            assertEquals(routes[i], items.getItem(i));
        }
        // Checking the count after the labels also rejects extra routes past the expected ones.
        assertEquals(routes.length, items.getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Phone.settle();
        ImageView icon = (ImageView) Phone.menu(activity).findItem(R.id.jgsdk_item_audio_output).getActionView();
        // The icon is identified by the drawable resource it was built from, not by comparing
        // images.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void audioOutputListsTheRoutesAndRoutesAudioToTheOneChosen() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth device queries need this permission on newer Android versions, and
        // Phone.prepare does not grant it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // With a headset proxy but no connected device, only Speaker and Earpiece are offered.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        MainActivity activity = InCall.connect(InCall.ALICE);
        // A connected call starts on the speaker.
        assertTrue(audio.isSpeakerphoneOn());

        assertEquals(R.drawable.jgsdk_ic_menu_earphone, choose(activity, 1, "Speaker", "Earpiece"));
        assertFalse(audio.isSpeakerphoneOn());

        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // Once the headset lists a connected device, a third route labelled with the device name
        // appears.
        shadowOf(headset).addConnectedDevice(car);
        assertEquals(R.drawable.jgsdk_ic_menu_bluetooth, choose(activity, 2, "Speaker", "Earpiece", "Bluetooth (Car)"));
        // Picking the Bluetooth route turns SCO audio on.
        assertTrue(audio.isBluetoothScoOn());

        assertEquals(R.drawable.jgsdk_ic_menu_speaker_normal, choose(activity, 0, "Speaker", "Earpiece", "Bluetooth (Car)"));
        assertFalse(audio.isBluetoothScoOn());
        // Sent after SCO is already off, the disconnect broadcast must bring audio back to the
        // speaker.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        Phone.settle();
        assertTrue(audio.isSpeakerphoneOn());
    }
}
