/*
 * Opens a call from a link, then checks that About shows the call bar with the peer's name and a
 * running timer. The mute button switches both the call and its own activated state. Tapping the
 * bar returns to MainActivity, and the bar hides once the call ends.
 */
package com.cisco.jabber.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cisco.jabber.guest.sdk.JabberGuestCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDuringCallTest {
    @Test
    public void aboutBarShowsCallMutesAndReturnsToCall() {
        MainActivity main = Phone.launch("jabberguest://localhost?uri=1000");
        assertTrue(Phone.tap(main, "Call"));
        Phone.advance(2500);
        assertTrue(Phone.tap(main, "About"));
        AboutActivity about = (AboutActivity) Phone.follow(main);
        Phone.advance(1500);

        assertTrue(about.getActionBar().isShowing());
        String screen = Phone.screen(about);
        assertTrue(screen, screen.contains("Call with Alice\n"));
        // The timer line may read anything from 00:01 to 00:09, which leaves room for how long the
        // call ran before the check.
        assertTrue(screen, screen.matches("(?s).*\n  00:0[1-9]\n.*"));

        JabberGuestCall call = JabberGuestCall.getInstance();
        // Each tap flips both the call's audio mute and the button's activated state, so two taps
        // end where they began.
        assertTrue(Phone.tap(about, "Mute"));
        assertTrue(call.isAudioMuted());
        assertTrue(about.findViewById(R.id.aboutMuteAudio).isActivated());
        assertTrue(Phone.tap(about, "Mute"));
        assertFalse(call.isAudioMuted());
        assertFalse(about.findViewById(R.id.aboutMuteAudio).isActivated());

        // The bar's custom view is clicked directly, because it carries no label for Phone.tap.
        about.getActionBar().getCustomView().performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        call.end();
        // Ending the call hides the bar within a second without reopening About.
        Phone.advance(1000);
        assertFalse(about.getActionBar().isShowing());
    }
}
