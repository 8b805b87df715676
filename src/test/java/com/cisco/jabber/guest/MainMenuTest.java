/*
 * Drives the app's main screen from a link and checks its options menu and the settings it opens.
 * Each test starts through Phone.launch, taps labels, and asserts on the text Phone.screen
 * renders. Each test then ends the shared call instance and settles, so no call or queued engine
 * work is left for the next test.
 */
package com.cisco.jabber.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void menuWaitsForServerConfig() {
        // The menu must stay absent until the host's prompt is answered.
        MainActivity main = Phone.launch("jabberguest://selfsigned.example?uri=1000");
        assertFalse(Phone.screen(main).contains("menu:"));

        // A true result means a view, dialog button or menu item labelled Accept was found and
        // clicked.
        assertTrue(Phone.tap(main, "Accept"));
        // Two 100 ms clock steps let the delayed menu update run before the screen is read.
        Phone.advance(200);
        // The three items must appear in this order, each on its own line, because screen writes
        // visible menu items in menu order.
        assertTrue(Phone.screen(main).contains("  menu: About\n  menu: Report a problem\n  menu: Settings\n"));
        JabberGuestCall.getInstance().end();
        Phone.settle();
    }

    @Test
    public void settingsLevelsTakeEffectAtOnce() throws IOException {
        MainActivity main = Phone.launch("jabberguest://localhost?uri=1000");
        assertTrue(Phone.tap(main, "Settings"));
        Activity settings = Phone.follow(main);
        // Warning is the level shown before any choice is made.
        assertTrue(Phone.screen(settings).contains("Call engine log level\n  Warning\n"));

        // The first tap opens the level list; the second picks a row in it, which can be a list
        // row reached through its AdapterView.
        assertTrue(Phone.tap(settings, "Call engine log level"));
        assertTrue(Phone.tap(settings, "Debug"));
        assertTrue(Phone.screen(settings).contains("Call engine log level\n  Debug\n"));

        assertTrue(Phone.tap(settings, "App log level"));
        assertTrue(Phone.tap(settings, "Trace"));
        assertTrue(Phone.screen(settings).contains("App log level\n  Trace\n"));
        // After choosing Trace, the app's own logger reports level 6 at once, with no restart.
        assertEquals(6, Log.getLogLevel());

        assertTrue(Phone.tap(settings, "Media engine log level"));
        assertTrue(Phone.tap(settings, "Error"));
        assertTrue(Phone.screen(settings).contains("Media engine log level\n  Error\n"));
        // The media engine choice is checked through the last line of the log file in the cache
        // directory, which must read "level 4" after Error is picked.
        List<String> log = Files.readAllLines(new File(settings.getCacheDir(), "jabberguest.log").toPath());
        assertEquals("level 4", log.get(log.size() - 1));
        JabberGuestCall.getInstance().end();
        Phone.settle();
    }
}
