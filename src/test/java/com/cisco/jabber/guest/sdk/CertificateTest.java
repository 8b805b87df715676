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
    public void tearDown() {
        Calls.close();
    }

    @Test
    public void declineClosesAcceptGoesOnAndTheNextCallAsksNothing() {
        MainActivity activity = Calls.open(MainActivity.class, LINK);
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("Certificate warning\n  " + QUESTION));
        assertTrue(Phone.tap(activity, "Decline"));
        assertTrue(activity.isFinishing());
        assertFalse(JabberGuestCall.getInstance().isServerConfigPrepared());
        Calls.close();

        activity = Calls.open(MainActivity.class, LINK);
        assertTrue(Phone.tap(activity, "Accept"));
        assertFalse(Phone.screen(activity).contains(QUESTION));
        assertTrue(Phone.screen(activity).contains("[Call]"));
        Phone.tap(activity, "Call");
        Phone.advance(1600);
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, Calls.state());
        Phone.advance(15000);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "store.bks").length() > 0);
        Calls.close();

        activity = Calls.open(MainActivity.class, LINK);
        assertFalse(Phone.screen(activity).contains(QUESTION));
        assertTrue(JabberGuestCall.getInstance().isServerConfigPrepared());
    }
}
