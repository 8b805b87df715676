package com.cisco.jabber.guest.sdk;

import android.app.Activity;

import com.cisco.jabber.guest.Phone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a call screen from a link and takes it down again, so one test's screen hears nothing of the next. */
final class Calls {
    static final String LINK = "jabberguest://localhost?uri=%s&name=Linky";

    private static ActivityController<? extends Activity> sOpen;

    private Calls() {
    }

    static <T extends Activity> T open(Class<T> type, String link) {
        Phone.prepare();
        ActivityController<T> controller = Robolectric.buildActivity(type, Phone.intent(link).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), type)).setup();
        sOpen = controller;
        Phone.settle();
        return controller.get();
    }

    static JabberGuestCall.State state() {
        return JabberGuestCall.getInstance().getState();
    }

    static void close() {
        JabberGuestCall call = JabberGuestCall.getInstance();
        if (call != null && call.getState().isActive()) {
            call.end();
        }
        Phone.settle();
        if (sOpen != null) {
            sOpen.pause().stop().destroy();
            sOpen = null;
        }
        Phone.settle();
    }
}
