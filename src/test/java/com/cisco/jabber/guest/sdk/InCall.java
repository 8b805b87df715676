/*
 * Test helper shared by the sdk tests. It opens an activity with a link intent, runs the
 * CallService the app started, and records each controller in OPEN so that end can close them all.
 * connect combines open, a Call tap and the wait for the answer. end ends the current call first,
 * then closes everything opened, in the order it was opened.
 */
package com.cisco.jabber.guest.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a call link in MainActivity as the phone does. end() ends the call and closes what was opened,
 * as call broadcasts reach every receiver still registered in the JVM.
 */
public final class InCall {
    /**
     * The link names the callee "Al", while tests that connect with it expect the title "Alice"
     * once answered.
     */
    public static final String ALICE = "jabberguest://localhost?uri=1000&name=Al";
    /**
     * Filled in with String.format. The value becomes the uri parameter that is dialed.
     */
    public static final String LINK = "jabberguest://localhost?uri=%s&name=Linky";
    /**
     * Static, so it lives across tests in the same JVM. end empties it.
     */
    private static final List<AutoCloseable> OPEN = new ArrayList<AutoCloseable>();

    private InCall() {
    }

    public static ActivityController<MainActivity> open(Intent intent) {
        return open(MainActivity.class, intent);
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // Phone.prepare runs before each activity is built. setClass changes the given intent in
        // place, so any intent, even Phone.intent(null), opens the requested type.
        Phone.prepare();
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        OPEN.add(controller);
        Phone.settle();
        return controller;
    }

    /**
     * Throws NullPointerException if no call instance exists.
     */
    public static JabberGuestCall.State state() {
        return JabberGuestCall.getInstance().getState();
    }

    /** Taps Call and waits until the remote party has answered. */
    public static MainActivity connect(String link) {
        MainActivity activity = open(Phone.intent(link)).get();
        Phone.tap(activity, "Call");
        Phone.advance(1600);
        return activity;
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Builds the activity from the last intent that from started, and records it so end closes
        // it too.
        ActivityController<T> next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        OPEN.add(next);
        Phone.settle();
        return next.get();
    }

    /** Runs the CallService the app started last. */
    public static CallService service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates the service and delivers one start with flags 0 and start id 1. OPEN holds
        // destroy as a method reference, so end destroys the service.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
        OPEN.add(service::destroy);
        Phone.settle();
        return service.get();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view counts as shown only if it exists and isShown is true, meaning it and all of its
        // ancestors are visible.
        return view != null && view.isShown();
    }

    public static void end() throws Exception {
        // The call is ended before any controller is closed. Settling after each stage lets queued
        // work run before the next stage.
        if (JabberGuestCall.getInstance() != null) {
            JabberGuestCall.getInstance().end();
        }
        Phone.settle();
        for (AutoCloseable open : OPEN) {
            open.close();
        }
        // Emptying the list lets the next test start clean and keeps controllers from being closed
        // twice.
        OPEN.clear();
        Phone.settle();
    }
}
