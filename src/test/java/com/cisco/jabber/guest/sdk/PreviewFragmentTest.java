/*
 * Tests the preview shown before a call. It waits for the server's configuration before offering
 * Call and the Audio output menu, and it shows the avatar until video takes over. It also checks
 * stopping video from its menu and refusing to dial without a network. State is read from
 * Phone.screen text, view visibility, and the menu icon id read by reflection.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;
import com.cisco.jabber.jcf.ServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    private static int videoIcon(MainActivity activity) {
        MenuItem item = Phone.menu(activity).findItem(R.id.jgsdk_item_videostopped);
        // The menu item's icon resource id is read from its private mIconResId field.
        return ReflectionHelpers.getField(item, "mIconResId");
    }

    @Test
    public void previewWaitsForTheServerThenOffersCallAndStopsVideoFromItsMenu() {
        MainActivity activity;
        // Held, the engine's queue keeps the server's configuration from the app.
        synchronized (ServiceFactory.getInstance()) {
            activity = InCall.open(Phone.intent(InCall.ALICE)).get();
            // While the lock is held, the preview shows the connecting text and the avatar, with
            // no Call button and no Audio output item.
            assertTrue(Phone.screen(activity).contains("Connecting to the server…"));
            assertFalse(InCall.shown(activity, R.id.jgsdk_call_button));
            assertFalse(Phone.screen(activity).contains("menu: Audio output"));
            assertTrue(InCall.shown(activity, R.id.jgsdk_avatar));
        }
        // Once the lock is released and work settles, the Call button and Audio output appear.
        // After 200, the avatar gives way to video.
        Phone.settle();
        assertTrue(InCall.shown(activity, R.id.jgsdk_call_button));
        assertFalse(Phone.screen(activity).contains("Connecting to the server…"));
        assertTrue(Phone.screen(activity).contains("menu: Audio output"));
        Phone.advance(200);
        assertFalse(InCall.shown(activity, R.id.jgsdk_avatar));

        // Stopping video mutes it, shows the stopped text and selects the icon. After 2500, the
        // avatar is shown again.
        assertTrue(Phone.tap(activity, "Video stopped"));
        assertTrue(JabberGuestCall.getInstance().isVideoMuted());
        assertTrue(InCall.shown(activity, R.id.jgsdk_text_video_stopped));
        assertEquals(R.drawable.jgsdk_ic_menu_videostopped_selected, videoIcon(activity));
        Phone.advance(2500);
        assertTrue(InCall.shown(activity, R.id.jgsdk_avatar));

        // A second tap reverses each of these.
        assertTrue(Phone.tap(activity, "Video stopped"));
        assertFalse(JabberGuestCall.getInstance().isVideoMuted());
        assertFalse(InCall.shown(activity, R.id.jgsdk_text_video_stopped));
        assertEquals(R.drawable.jgsdk_ic_menu_videostopped_normal, videoIcon(activity));
    }

    @Test
    public void callWithoutNetworkShowsTheNoNetworkDialogAndStartsNothing() {
        MainActivity activity = InCall.open(Phone.intent(InCall.ALICE)).get();
        // With no active network info, the app sees no connection when Call is tapped.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertTrue(Phone.tap(activity, "Call"));
        Phone.advance(2000);

        // The dialog appears and the call stays disconnected. OK closes the dialog, and the Call
        // button must be enabled again.
        assertTrue(Phone.screen(activity).contains("No network connection"));
        assertEquals(JabberGuestCall.State.GuestCallStateDisconnected, JabberGuestCall.getInstance().getState());
        assertTrue(Phone.tap(activity, "OK"));
        assertTrue(activity.findViewById(R.id.jgsdk_call_button).isEnabled());
    }
}
