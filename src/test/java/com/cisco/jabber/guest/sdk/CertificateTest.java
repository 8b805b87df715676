/*
 * Tests the warning for a host whose certificate cannot be verified, over three opens of the same
 * link. Decline closes the activity without preparing the server configuration. Accept lets the
 * call go ahead, and after it has connected, store.bks in the app's files directory must be
 * non-empty. The third open must ask nothing and already be prepared. The steps depend on order,
 * since each relies on what the one before left in storage.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private static final String LINK = "jabberguest://selfsigned.example?uri=1000&name=Linky";
    private static final String QUESTION = "The certificate of selfsigned.example could not be verified.";

    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    @Test
    public void declineClosesAcceptGoesOnAndTheNextCallAsksNothing() throws Exception {
        MainActivity activity = InCall.open(Phone.intent(LINK)).get();
        String screen = Phone.screen(activity);
        // Phone.screen renders the question indented on the line below the dialog title.
        assertTrue(screen, screen.contains("Certificate warning\n  " + QUESTION));
        assertTrue(Phone.tap(activity, "Decline"));
        assertTrue(activity.isFinishing());
        assertFalse(JabberGuestCall.getInstance().isServerConfigPrepared());
        // Ends the call and closes the activity, so that the second open starts from a fresh
        // activity.
        InCall.end();

        activity = InCall.open(Phone.intent(LINK)).get();
        assertTrue(Phone.tap(activity, "Accept"));
        assertFalse(Phone.screen(activity).contains(QUESTION));
        assertTrue(Phone.screen(activity).contains("[Call]"));
        Phone.tap(activity, "Call");
        Phone.advance(1600);
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, InCall.state());
        // The extra 15000 comes before the check that the certificate store file has been written.
        Phone.advance(15000);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "store.bks").length() > 0);
        InCall.end();

        activity = InCall.open(Phone.intent(LINK)).get();
        assertFalse(Phone.screen(activity).contains(QUESTION));
        assertTrue(JabberGuestCall.getInstance().isServerConfigPrepared());
    }
}
