/*
 * Tests JabberGuestCall's static API. It covers how call links are built and which schemes
 * createInstance accepts, and that an active call cannot be replaced. It also covers that
 * registerReceiver refuses unsupported actions and that ACTION_INSTANCE_AVAILABLE is broadcast
 * with the audio route manager already set. create runs Phone.prepare and then makes an instance
 * from a link, and InCall.end cleans up after each test.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JabberGuestCallTest {
    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    private static JabberGuestCall create(String link) {
        Phone.prepare();
        return JabberGuestCall.createInstance(RuntimeEnvironment.getApplication(), Uri.parse(link));
    }

    @Test
    public void linksCarryOnlyTheGivenParametersAndOnlyJabberSchemesAreAccepted() {
        // An empty name is left out of the link. With a caller name, the order is uri, name,
        // callerName, and "@" is encoded as %40.
        assertEquals("jabberguest://localhost?uri=1000", JabberGuestCall.createUri("localhost", "1000", "").toString());
        Uri uri = JabberGuestCall.createUri("localhost", "al@example.com", "Al", "5000");
        assertEquals("jabberguest://localhost?uri=al%40example.com&name=Al&callerName=5000", uri.toString());

        // https and a link with no scheme both throw IllegalArgumentException, while jabberc is
        // accepted. With no name parameter, the display name falls back to the uri, 1000.
        assertThrows(IllegalArgumentException.class, () -> create("https://localhost?uri=1000&name=Al"));
        assertThrows(IllegalArgumentException.class, () -> create("localhost?uri=1000"));
        assertEquals("1000", create("jabberc://localhost?uri=1000").getToDisplayName());
        Phone.settle();
    }

    @Test
    public void anActiveCallIsNotReplacedAndReceiversTakeOnlySupportedActions() {
        final List<String> refused = new ArrayList<String>();
        final List<String> heard = new ArrayList<String>();
        // refusedReceiver must never end up registered. receiver records every action it hears.
        BroadcastReceiver refusedReceiver = recorder(refused);
        BroadcastReceiver receiver = recorder(heard);
        InCall.connect(InCall.ALICE);
        JabberGuestCall call = JabberGuestCall.getInstance();

        // While a call is connected, createInstance throws IllegalStateException and the singleton
        // stays the same.
        assertThrows(IllegalStateException.class, () -> create(InCall.ALICE));
        assertSame(call, JabberGuestCall.getInstance());

        IntentFilter filter = new IntentFilter(JabberGuestCall.ACTION_CALL_STATE_CHANGED);
        // An action the SDK does not support makes registerReceiver throw, and refused must still
        // be empty at the end.
        filter.addAction("jgsdkSomethingElse");
        Context app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class, () -> JabberGuestCall.registerReceiver(app, refusedReceiver, filter));
        // Registering while an instance exists delivers ACTION_INSTANCE_AVAILABLE before
        // registerReceiver returns. It is removed so that heard.get(0) below is the next action.
        JabberGuestCall.registerReceiver(app, receiver);
        assertEquals(JabberGuestCall.ACTION_INSTANCE_AVAILABLE, heard.remove(0));

        // After end, the first action heard is a state change, and createInstance succeeds again
        // with a new instance.
        call.end();
        Phone.settle();
        assertEquals(JabberGuestCall.ACTION_CALL_STATE_CHANGED, heard.get(0));
        assertEquals(0, refused.size());
        assertNotSame(call, create(InCall.ALICE));
        JabberGuestCall.unregisterReceiver(receiver);
        Phone.settle();
    }

    @Test
    public void theFirstInstanceIsAnnouncedWithTheAudioRoutesReady() {
        final List<Object> routes = new ArrayList<Object>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                routes.add(JabberGuestCall.getAudioRouteManager());
            }
        };
        // Clearing the static field makes the next instance set up the route manager again. The
        // receiver records the manager at the moment of the broadcast.
        JabberGuestCall.mAudioRoutingInstance = null;
        Phone.prepare();
        JabberGuestCall.registerReceiver(RuntimeEnvironment.getApplication(), receiver,
                new IntentFilter(JabberGuestCall.ACTION_INSTANCE_AVAILABLE));
        // Drops anything delivered while registering, so only the announcement from create is
        // counted.
        routes.clear();
        create(InCall.ALICE);
        JabberGuestCall.unregisterReceiver(receiver);
        // There must be exactly one announcement, and the manager must already be non-null at that
        // point.
        assertEquals(1, routes.size());
        assertNotNull(routes.get(0));
    }

    private static BroadcastReceiver recorder(final List<String> actions) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
    }
}
