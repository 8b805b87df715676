/*
 * With the app marked debuggable, MainActivity shows a debug dialer. The dialer fills its address
 * from the saved preferences and shows four option boxes. Its Call button saves the address and
 * server, blacks out the content, and starts a MainActivity whose extras carry the fields and
 * options. Following that intent starts a call to the typed address.
 */
package com.cisco.jabber.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cisco.jabber.guest.sdk.JabberGuestCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugDialerTest {
    @Test
    public void dialSavesFieldsBlacksScreenAndOpensPreviewForAddress() {
        Context app = RuntimeEnvironment.getApplication();
        // The dialer appears only in a debuggable build, so the flag is set before launch.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SharedPreferences prefs = app.getSharedPreferences("jabberguest-debug", Context.MODE_PRIVATE);
        // The saved values show that the address field is filled from the preferences, and that
        // Call overwrites both values.
        prefs.edit().putString("address", "2000").putString("server", "old.example").commit();

        MainActivity main = Phone.launch(null);
        String screen = Phone.screen(main);
        // The screen text shows each box's default as [x] or [ ].
        for (String label : new String[] {"[ ] jgsdk-redial-after-call", "[x] jgsdk-show-preview",
                "[x] jgsdk-play-ring-tone", "[ ] jgsdk-enable-end-call-confirmation-dialog-when-share"}) {
            assertTrue(screen, screen.contains(label));
        }
        assertEquals("2000", ((TextView) main.findViewById(R.id.debugDialerAddress)).getText().toString());
        ((TextView) main.findViewById(R.id.debugDialerAddress)).setText("1000");
        ((TextView) main.findViewById(R.id.debugDialerServer)).setText("localhost");
        // Turns the ring tone option off, which the extras check below confirms.
        assertTrue(Phone.tap(main, "jgsdk-play-ring-tone"));
        assertTrue(Phone.tap(main, "Call"));

        assertEquals("1000", prefs.getString("address", null));
        assertEquals("localhost", prefs.getString("server", null));
        FrameLayout content = main.findViewById(android.R.id.content);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // peek leaves the intent queued, so Phone.follow can still start it.
        Intent dial = shadowOf(main).peekNextStartedActivity();
        assertEquals("1000", dial.getStringExtra("jgsdk-address-to-dial"));
        assertEquals("localhost", dial.getStringExtra("jgsdk-jabber-guest-server"));
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(dial.getBooleanExtra("jgsdk-redial-after-call", true));
        assertTrue(dial.getBooleanExtra("jgsdk-show-preview", false));
        assertFalse(dial.getBooleanExtra("jgsdk-play-ring-tone", true));

        MainActivity call = (MainActivity) Phone.follow(main);
        screen = Phone.screen(call);
        assertTrue(screen, screen.contains("[Call]") && screen.contains("1000"));
        // The address reaches the call as the uri query parameter of its target.
        assertEquals("1000", JabberGuestCall.getInstance().getToUri().getQueryParameter("uri"));
        JabberGuestCall.getInstance().end();
        Phone.settle();
    }
}
