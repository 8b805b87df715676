/*
 * Drives one run of the app in Robolectric, with a single top screen and a stack of the screens it
 * covers. After each step, pass moves time forward and acts on what the app asked for. A started
 * MainActivity becomes a new intent to the current one, any other activity is built on top, and a
 * finished screen gives way to the one below. The first service the app starts is built and kept,
 * so its notification can be printed and tapped. Events that are not taps change sensors, network
 * or phone state through Robolectric shadows and broadcasts.
 */
package com.cisco.jabber.guest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cisco.jabber.guest.sdk.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: opens the app as the phone does, from the launcher or from a link
 * (-Dlink=jabberguest://server?uri=address&amp;name=name), lets -Dwait seconds pass (default 2),
 * taps each label of -Dtap (comma separated, -Dwait seconds after each), prints what the screen
 * shows and, with -Dshot=file.png, saves a picture of it. A label starting with @ is something the
 * phone does instead: @launcher, @link:&lt;link&gt;, @notification (tap the call's notification),
 * @offhook (a phone call is answered), @near, @far (proximity sensor), @offline, @wifi, @mobile,
 * @type:&lt;hint&gt;=&lt;text&gt; (types into the field with that hint).
 * -Ddebuggable=true makes the app a debuggable build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The range is set to 5 below, so near sends 0 and far sends 5, the sensor's maximum.
     */
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    /**
     * Controllers of the screens covered by a newer one, most recent first. One is popped when the
     * top screen finishes.
     */
    private final Deque<ActivityController<? extends Activity>> back = new ArrayDeque<ActivityController<? extends Activity>>();
    private ActivityController<? extends Activity> screen;
    /**
     * Only the first service start is built. Later requests are left unanswered because the field
     * is already set.
     */
    private CallService service;
    /**
     * How many toasts have been printed, so each print reports only a newer one.
     */
    private int toasts;

    @Test
    public void start() throws IOException {
        // Seconds may be fractional. For example, -Dwait=1.5 gives 1500 ms.
        long wait = (long) (Double.parseDouble(System.getProperty("wait", "2")) * 1000);
        if (Boolean.getBoolean("debuggable")) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        Phone.prepare();
        // setup takes the activity through create, start and resume. A null link gives the
        // launcher intent.
        screen = Robolectric.buildActivity(MainActivity.class, Phone.intent(System.getProperty("link"))).setup();
        pass(wait);
        String taps = System.getProperty("tap", "");
        // An empty -Dtap means no taps rather than one empty label.
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            print();
            label = label.trim();
            boolean done = label.startsWith("@") ? phone(label.substring(1)) : Phone.tap(screen.get(), label);
            System.out.println("tap: " + label + (done ? "" : " (not on screen)"));
            pass(wait);
        }
        print();
        String shot = System.getProperty("shot");
        if (shot != null) {
            View view = screen.get().getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // gives a 1 by 1 picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
    }

    /** Lets time pass; the phone starts the activity and the service the app asked for. */
    private void pass(long millis) {
        Phone.settle();
        // Called before and after the clock moves, so a service requested at either point is
        // started in this step.
        startService();
        Phone.advance(millis);
        startService();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        // An intent without a component, such as a web link or a chooser, is only printed. For a
        // chooser, the wrapped intent in EXTRA_INTENT is printed instead.
        if (next != null && next.getComponent() == null) {
            Intent shown = next.hasExtra(Intent.EXTRA_INTENT) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("opened: " + shown.getAction() + " " + (shown.getData() != null ? shown.getData() : "")
                    + (shown.getExtras() != null ? " " + shown.getExtras() : ""));
        } else if (next != null) {
            // MainActivity is single task, so a new MainActivity over an existing one becomes a
            // new intent to it.
            if (next.getComponent().getClassName().equals(MainActivity.class.getName()) && screen.get() instanceof MainActivity) {
                deliver(next);
            } else {
                try {
                    // The covered screen is paused and stopped before the new one is built on top.
                    back.push(screen.pause().stop());
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Repeats until nothing new starts and the top screen has not finished. Each round
            // advances the clock again, so two activity starts in one step make three waits.
            pass(millis);
        } else if (screen.get().isFinishing() && !back.isEmpty()) {
            print();
            // The screen below is restarted and resumed. Its last output was printed first.
            screen = back.pop().restart().resume();
            pass(millis);
        }
    }

    private void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            // Delivers one start with flags 0 and start id 1.
            service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
            Phone.settle();
        }
    }

    private boolean phone(String event) {
        if (event.startsWith("type:")) {
            // The limit of 2 keeps any later '=' in the text. For example, @type:Name=a=b types
            // "a=b" into the field whose hint is Name. The label must contain '='.
            String[] field = event.substring(5).split("=", 2);
            EditText edit = find(screen.get().getWindow().getDecorView(), field[0]);
            if (edit != null) {
                edit.setText(field[1]);
            }
            return edit != null;
        }
        // Every link:... event maps to one case, and the link follows the prefix.
        switch (event.startsWith("link:") ? "link" : event) {
            case "launcher":
                return deliver(Phone.intent(null));
            case "link":
                return deliver(Phone.intent(event.substring(5)));
            case "notification":
                // A copy, as the phone hands over: the notification's own intent is updated later.
                return service != null && deliver(new Intent(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()));
            case "offhook":
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
                return true;
            case "near":
            case "far":
                // A reading of 0 counts as near, and 5 as far.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity,
                        new float[] {event.equals("near") ? 0 : 5}).build());
                return true;
            case "offline":
            case "wifi":
            case "mobile":
                // Going offline leaves no active network. Either way, the connectivity broadcast
                // tells listeners to look again.
                NetworkInfo info = event.equals("offline") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        event.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                return true;
            default:
                return false;
        }
    }

    /**
     * Depth-first in child order, matching the hint without regard to case. The first match wins.
     */
    private static EditText find(View view, String hint) {
        if (view instanceof EditText && hint.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText edit = find(((ViewGroup) view).getChildAt(i), hint);
            if (edit != null) {
                return edit;
            }
        }
        return null;
    }

    /** The app is brought back to the front with a new intent (MainActivity is single task). */
    private boolean deliver(Intent intent) {
        // When the top screen is not a MainActivity, a new MainActivity is built from the intent
        // instead.
        if (!(screen.get() instanceof MainActivity)) {
            screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } else {
            // The new intent arrives between stop and restart, in the order a phone uses for a
            // single-task activity brought to the front.
            screen.pause().stop().newIntent(intent).restart().resume();
        }
        return true;
    }

    private void print() {
        System.out.print(Phone.screen(screen.get()));
        // If several toasts appeared since the last print, only the text of the latest is shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (screen.get().isFinishing()) {
            System.out.println("(the screen has closed)");
        }
        // The notification is printed only while the service stays in the foreground.
        if (service != null && shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped()) {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
