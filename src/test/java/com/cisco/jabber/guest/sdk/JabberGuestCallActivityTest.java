/*
 * Tests MainActivity's call flow as the user sees it. While connecting, it checks ring back and
 * titles. Once answered, it checks the call bar, the timer and the notification. It also checks
 * how the app reacts to being left, reopened from the launcher or the notification, or handed
 * another link during a call. The helpers read the ring-back MediaPlayer by reflection, the action
 * bar subtitle, and the service's last foreground notification.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JabberGuestCallActivityTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    /**
     * Reads mMediaPlayer by reflection. Its shadow's state shows whether ring back is playing.
     */
    private static State ringBack(MainActivity activity) {
        return shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(activity, "mMediaPlayer")).getState();
    }

    /**
     * The subtitle shows the link's name while calling and the call timer once connected.
     */
    private static String subtitle(MainActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(android.R.id.text2)).getText().toString();
    }

    private static Notification notification(CallService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void callRingsBackWhileConnectingThenShowsTheCallScreenWithItsTimer() {
        MainActivity activity = InCall.open(Phone.intent(InCall.ALICE)).get();
        Phone.tap(activity, "Call");

        // Before the answer, the title is "Calling…", the subtitle is the link name "Al", and ring
        // back has started.
        assertEquals("Calling…", activity.getTitle().toString());
        assertEquals("Al", subtitle(activity));
        assertEquals(State.STARTED, ringBack(activity));
        CallService service = InCall.service();
        assertEquals("Call with Al", notification(service).extras.getString(Notification.EXTRA_TEXT));
        // The notification must be marked as an ongoing event.
        assertTrue((notification(service).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Phone.advance(1600);
        assertTrue(InCall.shown(activity, R.id.jgsdk_call_bar_view));
        assertEquals("Alice", activity.getTitle().toString());
        // The answer pauses ring back, and the title and notification switch to the server's name,
        // "Alice".
        assertEquals(State.PAUSED, ringBack(activity));
        assertEquals("Call with Alice", notification(service).extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must lead back to MainActivity.
        Intent reopen = shadowOf(notification(service).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // The subtitle is the timer, so after advancing 2000 its text must have changed.
        String time = subtitle(activity);
        Phone.advance(2000);
        assertNotEquals(time, subtitle(activity));
    }

    @Test
    public void duringACallTheAppReturnsToItFromLauncherAndNotificationAndRefusesOtherLinks() {
        ActivityController<MainActivity> controller = InCall.open(Phone.intent(InCall.ALICE));
        MainActivity activity = controller.get();
        Phone.tap(activity, "Call");
        CallService service = InCall.service();
        Phone.advance(1600);
        JabberGuestCall call = JabberGuestCall.getInstance();

        // Stopping the activity during a call keeps the call and shows this toast.
        controller.pause().stop();
        assertEquals("The call continues in the background.", ShadowToast.getTextOfLatestToast());
        // Phone.intent(null) reopens the app as the launcher would, without a link. The same call
        // instance and the call bar must come back.
        controller.newIntent(Phone.intent(null)).restart().resume();
        Phone.settle();
        assertSame(call, JabberGuestCall.getInstance());
        assertTrue(InCall.shown(activity, R.id.jgsdk_call_bar_view));

        // A link to another number during a call is refused with a toast, and the current call
        // stays.
        controller.newIntent(Phone.intent("jabberguest://localhost?uri=2000&name=Bob"));
        Phone.settle();
        assertEquals("Finish the current call before starting another one.", ShadowToast.getTextOfLatestToast());
        assertSame(call, JabberGuestCall.getInstance());

        // The notification's intent returns to the same connected call and keeps its title.
        controller.newIntent(shadowOf(notification(service).contentIntent).getSavedIntent());
        Phone.settle();
        assertSame(call, JabberGuestCall.getInstance());
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, call.getState());
        assertEquals("Alice", activity.getTitle().toString());
    }

    @Test
    public void aCallReopenedFromItsNotificationThatEndsInTheBackgroundIsDialedAgainFromTheLauncher() {
        ActivityController<MainActivity> controller = InCall.open(Phone.intent(InCall.ALICE));
        Phone.tap(controller.get(), "Call");
        CallService service = InCall.service();
        Phone.advance(1600);
        JabberGuestCall call = JabberGuestCall.getInstance();
        // Passes a copy of the saved notification intent.
        controller.newIntent(new Intent(shadowOf(notification(service).contentIntent).getSavedIntent()));
        Phone.settle();
        assertSame(call, JabberGuestCall.getInstance());

        // The call ends while the activity is stopped. A later launcher open then dials the same
        // link again with a new instance, uri 1000 and a Call button.
        controller.pause().stop();
        call.end();
        Phone.settle();
        MainActivity again = InCall.open(Phone.intent(null)).get();
        assertNotSame(call, JabberGuestCall.getInstance());
        assertEquals("1000", JabberGuestCall.getInstance().getToUri().getQueryParameter("uri"));
        assertTrue(Phone.screen(again).contains("[Call]"));
    }

    @Test
    public void aPreviewThatIsLeftIsEnded() {
        ActivityController<MainActivity> controller = InCall.open(Phone.intent(InCall.ALICE));
        // Opening a link starts a preview with local video on, and pausing the activity must turn
        // it off.
        assertTrue(JabberGuestCall.getInstance().isLocalVideoActive());

        controller.pause();
        Phone.settle();

        assertFalse(JabberGuestCall.getInstance().isLocalVideoActive());
    }
}
