/*
 * Drives the app through a guest call link under Robolectric and checks how it reacts to server
 * and network events: an auto-call countdown and its cancel, link failures shown by category, a
 * network loss during a call, and network changes reported while idle. Links are built from
 * InCall.LINK with a number or an empty string as the link's uri. The network is faked by swapping
 * the shadow ConnectivityManager's active NetworkInfo and broadcasting CONNECTIVITY_ACTION. The
 * engine's last reported network status is read back from its private mNetworkStatus field by
 * reflection.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;
import com.cisco.jabber.jcf.JGNetworkStatus;
import com.cisco.jabber.jcf.ServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest {
    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    @Test
    public void autoCallCountsDownOnThePreviewThenOpensTheCallScreen() throws Exception {
        MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, 2000))).get();
        // Link 2000 is expected to count down from five seconds on the preview, so 2000 ms later
        // the text reads three seconds.
        assertTrue(Phone.screen(activity).contains("Calling Linky automatically in 5 seconds."));
        Phone.advance(2000);
        assertTrue(Phone.screen(activity).contains("Calling Linky automatically in 3 seconds."));
        // 3000 ms more makes 5000 ms in all, when the countdown has run out and JGCall's auto-call
        // step has called startCall. The countdown text is gone, the call screen is shown and the
        // call counts as active, though the 1500 ms answer delay has not passed yet.
        Phone.advance(3000);
        assertFalse(Phone.screen(activity).contains("automatically"));
        assertTrue(content(activity) instanceof CallFragment);
        assertTrue(InCall.state().isActive());
    }

    @Test
    public void cancelStopsTheAutoCall() throws Exception {
        MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, 2000))).get();
        assertTrue(Phone.tap(activity, "Cancel"));
        // 7000 ms is well past the five-second countdown; after Cancel the preview stays and no
        // call is placed, so the state is still Disconnected.
        Phone.advance(7000);
        assertFalse(Phone.screen(activity).contains("automatically"));
        assertTrue(content(activity) instanceof PreviewFragment);
        assertEquals(JabberGuestCall.State.GuestCallStateDisconnected, InCall.state());
    }

    @Test
    public void failedLinkShowsItsCategoryMessageAsNotCompletedAndOkCloses() throws Exception {
        // Each link uri is paired with the message expected under "Call not completed"; the last
        // two rows cover an unlisted number and an empty uri.
        String[][] cases = {{"3000", "The person you called is busy."}, {"3001", "The call link has expired."},
                {"3002", "The server is busy. Try again later."}, {"3003", "The call link is not active yet."},
                {"3004", "The call link has been disabled."}, {"9999", "The call link was not found."},
                {"", "The call link is not valid."}};
        for (String[] c : cases) {
            MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, c[0]))).get();
            Phone.tap(activity, "Call");
            // 1600 ms is just past JGCall's 1500 ms answer delay, when a failing link reports its
            // error event.
            Phone.advance(1600);
            String screen = Phone.screen(activity);
            assertTrue(screen, screen.contains("dialog:\n  Call not completed\n  " + c[1] + "\n"));
            assertTrue(Phone.tap(activity, "OK"));
            // The link uri is the assertion message, so a failure names its case.
            assertTrue(c[0], activity.isFinishing());
            // The loop opens several sessions in one test, so each is ended here; tearDown only
            // runs once, after the last.
            InCall.end();
        }
    }

    @Test
    public void networkLostDuringTheCallDropsIt() throws Exception {
        MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, 1000))).get();
        Phone.tap(activity, "Call");
        // 2000 ms passes the 1500 ms answer delay, so link 1000 is connected.
        Phone.advance(2000);
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, InCall.state());
        // Losing the network while Connected makes JGCall.updateNetworkStatus(Offline) fail the
        // call with a NET_ERROR event. The dialog stays up until OK, and only OK finishes the
        // activity.
        network(null);
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("dialog:\n  Call dropped\n  A network error occurred.\n"));
        assertFalse(activity.isFinishing());
        assertTrue(Phone.tap(activity, "OK"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleNetworkChangesReachTheEngine() throws Exception {
        // Call is never tapped here: every change happens while idle, so going Offline must not
        // drop anything and the state ends Disconnected.
        InCall.open(Phone.intent(String.format(InCall.LINK, 1000)));
        // Online is expected right after opening; it is also JGCall's initial mNetworkStatus.
        assertEquals(JGNetworkStatus.Online, reported());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(JGNetworkStatus.Changed, reported());
        network(null);
        assertEquals(JGNetworkStatus.Offline, reported());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(JGNetworkStatus.Online, reported());
        // Clearing the field makes the next read show whether anything was reported. A second
        // identical Wi-Fi broadcast leaves it null, while a switch to mobile is reported as
        // Changed.
        statusField().set(engine(), null);
        network(ConnectivityManager.TYPE_WIFI);
        assertNull(reported());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(JGNetworkStatus.Changed, reported());
        assertEquals(JabberGuestCall.State.GuestCallStateDisconnected, InCall.state());
    }

    private static android.app.Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * A null type means no active network; otherwise a connected NetworkInfo of that type is
     * installed before the connectivity broadcast goes out.
     */
    private static void network(Integer type) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.settle();
    }

    private static Object engine() {
        // 100001 is the call service's id; its class declares mNetworkStatus.
        return ServiceFactory.getInstance().getService(100001L);
    }

    private static Field statusField() throws NoSuchFieldException {
        // The field is private to the engine, so it is opened by reflection; reads and writes both
        // go through this Field.
        Field field = engine().getClass().getDeclaredField("mNetworkStatus");
        field.setAccessible(true);
        return field;
    }

    private static JGNetworkStatus reported() throws Exception {
        return (JGNetworkStatus) statusField().get(engine());
    }
}
