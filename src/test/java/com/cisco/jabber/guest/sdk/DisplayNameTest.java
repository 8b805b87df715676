/*
 * Checks that the name the server gives on answer replaces the link's name "Linky" in three
 * places. These are the activity title, the foreground notification, and the About screen title.
 * Before the answer, the notification reads "Call with Linky" and About reads "Calling Linky".
 * After the answer, the title is "Alice" and the other two read "Call with Alice".
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.cisco.jabber.guest.AboutActivity;
import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayNameTest {
    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    @Test
    public void nameFromTheServerReplacesTheLinkNameInTitleNotificationAndAbout() throws Exception {
        MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, 1000))).get();
        Phone.tap(activity, "Call");
        // Runs the service that the Call tap started, so its foreground notification can be read.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        CallService service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
        Phone.settle();
        assertEquals("Call with Linky", text(shadowOf(service).getLastForegroundNotification()));
        // Opens About from the options menu while the call is still ringing, so its title starts
        // from the link name.
        shadowOf(activity).clickMenuItem(com.cisco.jabber.guest.R.id.action_about);
        Activity about = Phone.follow(activity);
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals("Calling Linky", about.getTitle().toString());
        // 1600 lets the remote side answer, after which all three places must show the server's
        // name.
        Phone.advance(1600);
        assertEquals("Alice", activity.getTitle().toString());
        assertEquals("Call with Alice", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Call with Alice", about.getTitle().toString());
    }

    /**
     * Reads the notification's main text. String.valueOf turns a missing text into "null", so the
     * assertEquals calls compare strings either way.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
