/*
 * Robolectric tests of the in-call screen. Each test starts from a call that InCall.connect has
 * already answered, and the @After method ends it again. The tests drive the screen through
 * Phone.tap by button label, then check view state, the JabberGuestCall singleton, and private
 * fields read by reflection. toggle and assertCamera are the shared checks for the mute buttons
 * and for camera mirroring.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallFragmentTest {
    /**
     * Runs after every test, whether it passed or failed, so the call singleton and the opened
     * activities do not carry over into the next test.
     */
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    /**
     * Taps the named button twice and checks that it turns on and then off again. Each badge id
     * must be shown exactly while the button is activated. "Mute" selects the audio button, and
     * any other label selects the video button.
     */
    private static void toggle(MainActivity activity, String button, int... badges) {
        View view = activity.findViewById(button.equals("Mute") ? CallBarView.BUTTON_AUDIO : CallBarView.BUTTON_VIDEO);
        // The order true, then false, expects the button to start off, so the first tap must
        // activate it.
        for (boolean on : new boolean[] {true, false}) {
            assertTrue(Phone.tap(activity, button));
            assertEquals(on, view.isActivated());
            for (int badge : badges) {
                assertEquals(on, InCall.shown(activity, badge));
            }
        }
    }

    /**
     * Reads the self-view sink by reflection. The local preview must be mirrored exactly when the
     * front camera is in use, so both values are compared with front.
     */
    private static void assertCamera(boolean front) {
        Object sink = ReflectionHelpers.getField(JabberGuestCall.getInstance(), "mSelfRenderSink");
        assertEquals(front, JabberGuestCall.getInstance().isFrontCamera());
        assertEquals(front, ReflectionHelpers.getField(sink, "mMirrorImage"));
    }

    @Test
    public void callBarMutesAudioStopsVideoSendsEachKeypadDigitAndEndsTheCall() {
        MainActivity activity = InCall.connect(InCall.ALICE);
        toggle(activity, "Mute", R.id.jgsdk_tag_mute_audio);
        // Stopping video must also show the video-stopped text, so that view is checked as a
        // second badge.
        toggle(activity, "Video", R.id.jgsdk_tag_mute_video, R.id.jgsdk_video_stopped_text);

        assertTrue(Phone.tap(activity, "Keypad"));
        TextView digits = (TextView) activity.findViewById(R.id.jgsdk_digits_entered);
        // The sound pool is read by reflection so that its Robolectric shadow can report which
        // tone resources were played.
        SoundPool tones = ReflectionHelpers.getField(JabberGuestCall.getInstance(), "mSoundPool");
        // Each telephony key is tapped by its own character. The digit field keeps what was typed,
        // so it must end with that digit, and the key's tone resource must have been played.
        for (JabberGuestCall.TelephonyAudio key : JabberGuestCall.TelephonyAudio.values()) {
            String digit = String.valueOf(key.getCharacter());
            assertTrue(digit, Phone.tap(activity, digit));
            assertTrue(digit, digits.getText().toString().endsWith(digit));
            assertTrue(digit, shadowOf(tones).wasResourcePlayed(key.getAudioFileID()));
        }

        // Without a redial request, End finishes the activity.
        assertTrue(Phone.tap(activity, "End"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endingACallThatRedialsOpensANewPreview() {
        // With ARG_REDIAL_AFTER_CALL set to true, End keeps the activity open and shows a fresh
        // preview instead.
        MainActivity activity = InCall.open(Phone.intent(InCall.ALICE)
                .putExtra(JabberGuestCallActivity.ARG_REDIAL_AFTER_CALL, true)).get();
        Phone.tap(activity, "Call");
        // 1600 is the same wait that InCall.connect uses for the remote side to answer.
        Phone.advance(1600);
        // Kept so the test can prove that End replaced the singleton rather than reusing it.
        JabberGuestCall call = JabberGuestCall.getInstance();

        assertTrue(Phone.tap(activity, "End"));

        assertFalse(activity.isFinishing());
        assertNotSame(call, JabberGuestCall.getInstance());
        // The new preview shows the Call button and no call bar.
        assertTrue(InCall.shown(activity, R.id.jgsdk_call_button));
        assertFalse(InCall.shown(activity, R.id.jgsdk_call_bar_view));
    }

    @Test
    public void callBarHidesAfterItsDelayAndReturnsOnTouch() {
        MainActivity activity = InCall.connect(InCall.ALICE);
        // The call bar's parent is the view that receives the touches below.
        View root = (View) activity.findViewById(R.id.jgsdk_call_bar_view).getParent();

        // After 3500 with no touch, both the call bar and the action bar must be hidden.
        Phone.advance(3500);
        assertFalse(InCall.shown(activity, R.id.jgsdk_call_bar_view));
        assertFalse(activity.getActionBar().isShowing());

        // A full tap, down and then up, at the centre of the root brings both bars back.
        // Phone.settle runs before the checks so that the reaction to the tap has completed.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        }
        Phone.settle();
        assertTrue(InCall.shown(activity, R.id.jgsdk_call_bar_view));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void selfViewHidesFromTheMenuStaysInTheCornerItIsDraggedToAndSwitchesCamera() {
        MainActivity activity = InCall.connect(InCall.ALICE);
        View self = activity.findViewById(R.id.jgsdk_self_view);
        View root = (View) self.getParent();

        // The menu item toggles the self view between GONE and VISIBLE.
        assertTrue(Phone.tap(activity, "Show or hide self view"));
        assertEquals(View.GONE, self.getVisibility());
        assertTrue(Phone.tap(activity, "Show or hide self view"));
        assertEquals(View.VISIBLE, self.getVisibility());

        // At the start, the self view's top-left corner lies in the lower-right quarter of its
        // parent.
        assertTrue(self.getTop() > root.getHeight() / 2 && self.getLeft() > root.getWidth() / 2);
        // A drag that starts, moves and ends at (20, 20) drops the view near the top-left. After
        // advancing 4000, its top-left corner must lie in the upper-left quarter.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            root.dispatchDragEvent(DragEvent.obtain(action, 20, 20, 0, 0, 0, null, null, null, null, null, false));
        }
        Phone.advance(4000);
        assertTrue(self.getTop() < root.getHeight() / 2 && self.getLeft() < root.getWidth() / 2);

        // The front camera is in use at the start, and each Switch camera tap flips both the
        // camera and the mirroring.
        assertCamera(true);
        assertTrue(Phone.tap(activity, "Switch camera"));
        assertCamera(false);
        assertTrue(Phone.tap(activity, "Switch camera"));
        assertCamera(true);
    }
}
