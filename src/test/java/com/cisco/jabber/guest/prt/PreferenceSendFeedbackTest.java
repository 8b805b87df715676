/*
 * Checks the problem-report screen, which opens a mail chooser and closes itself. The first test
 * reaches it from the main menu and checks the mail's subject, text, read grant and the two
 * attached log files served by the app's file provider. The second test puts a plain file where
 * the cache directory should be and expects the screen to close without starting anything.
 */
package com.cisco.jabber.guest.prt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;
import com.cisco.jabber.guest.sdk.JabberGuestCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSendFeedbackTest {
    @Test
    public void reportMailsVersionTextAndReadableLogs() throws IOException {
        MainActivity main = Phone.launch("jabberguest://localhost?uri=1000");
        assertTrue(Phone.tap(main, "Report a problem"));
        // Phone.follow starts the activity that the menu item launched.
        Activity report = Phone.follow(main);
        // The screen finishes as soon as it has handed off the mail, so the user never sees it.
        assertTrue(report.isFinishing());

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Problem report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Version: 1.0.0\nPlease describe the problem:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the picked mail app open the content URIs.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The two attachments must come in this order: the logcat dump first, then the app's own
        // log.
        assertArrayEquals(new Object[] {
                Uri.parse("content://com.cisco.jabber.guest.fileprovider/cache/logcat_jabberguest.txt"),
                Uri.parse("content://com.cisco.jabber.guest.fileprovider/cache/jabberguest.log")}, files.toArray());
        try (Cursor log = report.getContentResolver().query(files.get(1), null, null, null, null)) {
            assertTrue(log.moveToFirst());
            assertEquals("jabberguest.log", log.getString(log.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider reports the file's byte size, which must equal the 8 characters of
            // "level 2" and a newline, so the log holds exactly that line.
            assertEquals("level 2\n".length(), log.getLong(log.getColumnIndex(OpenableColumns.SIZE)));
        }
        JabberGuestCall.getInstance().end();
        Phone.settle();
    }

    @Test
    public void nothingIsSentWithoutCacheDir() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File cache = app.getCacheDir();
        // The directory must be empty before it can be deleted.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // A plain file now stands where the cache directory was, so the activity cannot write its
        // log files there.
        assertTrue(cache.delete() && cache.createNewFile());

        Activity report = Phone.start(PreferenceSendFeedback.class, new Intent(app, PreferenceSendFeedback.class));
        assertTrue(report.isFinishing());
        // Finishing without a started intent shows that nothing was sent.
        assertNull(shadowOf(report).getNextStartedActivity());
        Phone.settle();
    }
}
