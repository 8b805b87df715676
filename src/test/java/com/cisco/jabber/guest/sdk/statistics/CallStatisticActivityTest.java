/*
 * Opens the call statistics screen from a connected call and checks its three tabs of transmit and
 * receive values, their refresh, the Copy and Send actions, and the screen shown once the call has
 * ended. Rows are read straight from each tab's list adapter, since the tabs cannot be tapped.
 * Native graphics mode is set for the whole class.
 */
package com.cisco.jabber.guest.sdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;
import com.cisco.jabber.guest.sdk.InCall;
import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallStatisticActivityTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    private static CallStatisticActivity open(String link) {
        MainActivity activity = InCall.connect(link);
        assertTrue(Phone.tap(activity, "Call statistics"));
        // InCall.follow is expected to return the CallStatisticActivity started by the tap.
        return InCall.follow(activity, CallStatisticActivity.class);
    }

    /** A row of a tab, as "name transmit receive" (TabHost is Robolectric's own: its tabs take no taps). */
    private static String row(CallStatisticActivity stats, int tab, int position) {
        ((TabHost) stats.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // The tab switch is settled first, so the pager's page for that tab exists before its
        // fragment is looked up.
        Phone.settle();
        ListFragment page = (ListFragment) stats.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        // A null convertView makes the adapter build a fresh row for that position.
        View row = page.getListAdapter().getView(position, null, page.getListView());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.tag_name, R.id.transmit_value, R.id.receive_value}) {
            // Values are joined with single spaces, so a row reads e.g. "Protocol PCMU PCMU", and
            // a missing side shows as "-".
            text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    @Test
    public void statisticsShowEachMediaOfTheCallRefreshedAndAreCopiedAndSent() throws Exception {
        CallStatisticActivity stats = open("jabberguest://localhost?uri=4000&name=Carol");
        // 3000 ms lets the call pass the 1500 ms answer delay and the media it expects appear.
        Phone.advance(3000);

        assertTrue(Phone.screen(stats).contains("  Video\n  Audio\n  Screen share\n"));
        // Tab 0 is video, 1 audio and 2 screen share. The share tab has no transmit side, and the
        // sizes match JGCall's 640x480 self, 1280x720 remote and 1920x1080 share frames.
        assertEquals("Protocol PCMU PCMU", row(stats, 1, 1));
        assertEquals("Resolution - 1920x1080", row(stats, 2, 2));
        assertEquals("Resolution 640x480 1280x720", row(stats, 0, 2));
        // Frames tick every 80 ms in JGCall, so the packet row read now must differ from the one
        // read 600 ms later.
        Phone.advance(600);
        String packets = row(stats, 0, 4);
        assertTrue(packets, packets.startsWith("Packets "));
        Phone.advance(600);
        assertNotEquals(packets, row(stats, 0, 4));

        // Copy is expected to put one section per media on the clipboard, each headed with the
        // remote party's name.
        assertTrue(Phone.tap(stats, "Copy"));
        String copied = ((ClipboardManager) stats.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        for (String media : new String[] {"Video", "Audio", "Screen share"}) {
            assertTrue(copied.contains(media + " statistics, call with Carol"));
        }

        // From here AsyncTask work runs inline, so the statistics file is written before the
        // chooser intent and the file are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(Phone.tap(stats, "Send statistics"));
        Intent chooser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is shared as a content Uri from the app's FileProvider authority, not as
        // a file path.
        assertEquals("com.cisco.jabber.guest.fileprovider", mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
        File file = new File(stats.getCacheDir(), "JabberGuest/ConnectionStatistic.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Screen share statistics, call with Carol"));
    }

    @Test
    public void statisticsOfACallThatEndedSayThereAreNoneAndClose() {
        CallStatisticActivity stats = open(InCall.ALICE);

        // The call is ended from the SDK side, not from the screen, to check that the open
        // statistics screen notices it within 600 ms.
        JabberGuestCall.getInstance().end();
        Phone.advance(600);

        assertTrue(Phone.screen(stats).contains("No statistics"));
        assertTrue(Phone.tap(stats, "OK"));
        assertTrue(stats.isFinishing());
    }
}
