/*
 * Checks the video licence dialog. While no licence is activated, it holds back the self view and
 * the call. Its options open a licence page, start an activation that never completes, or close
 * the dialog. A later session opened from MainActivity starts with no dialog and the self view on.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLicenseTest {
    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    @Test
    public void withoutActivationTheSelfViewAndTheCallWaitBehindTheLicenceDialog() throws Exception {
        Activity activity = InCall.open(JabberGuestCallActivity.class, Phone.intent(String.format(InCall.LINK, 1000))).get();
        assertNotNull(licence(activity));
        assertFalse(JabberGuestCall.getInstance().isLocalVideoActive());

        // Option 1 is expected to open the licence page in another app through ACTION_VIEW.
        choose(activity, 1);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://localhost/videolicense", buy.getDataString());

        // Option 0 asks for activation. JGCall.activateVideoLicense always leaves the licence off,
        // so a second later the dialog still shows its progress bar and the self view stays off.
        choose(activity, 0);
        Phone.advance(1000);
        DialogFragment dialog = licence(activity);
        assertNotNull(dialog);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.jgsdk_progressbar1).getVisibility());
        assertFalse(JabberGuestCall.getInstance().isLocalVideoActive());

        // Option 2 closes the dialog, but tapping Call shows it again and no call starts, even
        // 2000 ms later, past the 1500 ms answer delay.
        choose(activity, 2);
        assertNull(licence(activity));
        assertTrue(Phone.tap(activity, "Call"));
        assertNotNull(licence(activity));
        Phone.advance(2000);
        assertEquals(JabberGuestCall.State.GuestCallStateDisconnected, InCall.state());
        assertFalse(JabberGuestCall.getInstance().isLocalVideoActive());
        InCall.end();

        activity = InCall.open(Phone.intent(String.format(InCall.LINK, 1000))).get();
        assertNull(licence(activity));
        assertTrue(JabberGuestCall.getInstance().isLocalVideoActive());
    }

    private static DialogFragment licence(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("videoLicenseDialog");
        // Null both when the fragment is absent and when its dialog is gone or hidden, so callers
        // test visibility with one null check.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void choose(Activity activity, int position) {
        ListView options = licence(activity).getDialog().findViewById(R.id.jgsdk_video_license_options);
        // The list position also serves as the item id.
        options.performItemClick(options.getChildAt(position), position, position);
        Phone.settle();
    }
}
