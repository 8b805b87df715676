/*
 * Robolectric tests of the About screen when no call is running. Its link buttons start
 * ACTION_VIEW intents for fixed pages, Report a problem starts PreferenceSendFeedback, and the
 * notice buttons open pages whose text is checked. A notice of an unknown type closes itself.
 */
package com.cisco.jabber.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cisco.jabber.guest.prt.PreferenceSendFeedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Fails the test if the label was not tapped, and returns the intent the tap asked to start
     * without starting it.
     */
    private static Intent tap(Activity activity, String label) {
        assertTrue(label, Phone.tap(activity, label));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Like tap, but follows the started intent and returns the activity that was opened.
     */
    private static Activity open(Activity activity, String label) {
        assertTrue(label, Phone.tap(activity, label));
        return Phone.follow(activity);
    }

    @Test
    public void aboutButtonsOpenTheirPages() {
        Phone.prepare();
        AboutActivity about = Phone.start(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertTrue(Phone.screen(about).contains("Version 1.0.0"));
        // With no call the action bar is hidden. AboutDuringCallTest checks the shown case.
        assertFalse(about.getActionBar().isShowing());

        Intent privacy = tap(about, "Privacy policy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.example.com/privacy", privacy.getDataString());
        Intent eula = tap(about, "End user licence agreement");
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals("https://www.example.com/eula", eula.getDataString());
        // Unlike the links, this button names its target activity by component.
        assertEquals(PreferenceSendFeedback.class.getName(), tap(about, "Report a problem").getComponent().getClassName());

        // Only the title and the first words of each notice are matched.
        assertTrue(Phone.screen(open(about, "Emergency calls")).contains("Emergency calls\n  This app cannot be used"));
        assertTrue(Phone.screen(open(about, "Strong encryption")).contains("Strong encryption\n  This app contains strong"));
        Activity thirdParty = open(about, "Third-party licences and notices");
        // The H.264 notice is reached from the third-party page, not from About.
        assertTrue(Phone.screen(open(thirdParty, "H.264 video notice")).contains("H.264 video notice\n  This app encodes"));
        Intent licences = tap(thirdParty, "Open source licences and notices");
        assertEquals(Intent.ACTION_VIEW, licences.getAction());
        assertEquals("https://www.example.com/third-party-licenses", licences.getDataString());

        // Back finishes About. settle then runs whatever that queued.
        Phone.tap(about, "Back");
        assertTrue(about.isFinishing());
        Phone.settle();
    }

    @Test
    public void noticeOfUnknownTypeCloses() {
        Phone.prepare();
        // Type 7 matches none of the notices, so the activity finishes during its own start.
        Intent intent = NoticeActivity.getIntentForNotice(RuntimeEnvironment.getApplication(), 7);
        assertTrue(Phone.start(NoticeActivity.class, intent).isFinishing());
        Phone.settle();
    }
}
