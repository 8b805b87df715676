/*
 * Stands in for the device and the user under Robolectric so tests can drive the app by visible
 * labels. prepare grants permissions and stubs media files, launch or start builds an activity,
 * and settle drains the main looper together with the engine's task queue. tap and screen both
 * walk open dialogs, then the activity's view tree, then its options menu, so what a test can read
 * is what it can tap. Every method that changes state calls settle before returning, so callers
 * can assert straight away.
 */
package com.cisco.jabber.guest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.jabber.jcf.ServiceFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

/**
 * Does the phone's part under Robolectric: grants what a user would allow, tells the host about the
 * app's audio files, starts activities, lets the clock run, taps, and reads the screen.
 */
public final class Phone {
    /**
     * Granted before every launch, so the app's permission request only covers what a test denies
     * afterwards.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH};

    private Phone() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Every media source reports a 1000 ms duration and zero preparation delay, so the app's
        // audio files can be prepared without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The launcher's intent, or a link's when one is given. */
    public static Intent intent(String link) {
        // An empty string counts as no link, just like null.
        Intent intent;
        if (link == null || link.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Both kinds of intent are aimed at MainActivity directly, so no intent resolution is
        // needed.
        return intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the pending work is drained.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    public static MainActivity launch(String link) {
        prepare();
        return start(MainActivity.class, intent(link));
    }

    /** Runs what is due on the main thread until the engine's dispatcher thread has nothing more to hand on. */
    public static void settle() {
        // Counts consecutive rounds with nothing to run; four in a row, about 20 ms of quiet, end
        // the loop.
        int quiet = 0;
        // Waiting on the engine's queue is capped at 10 seconds; after that a non-empty queue
        // counts as quiet, so the loop still ends.
        long deadline = System.currentTimeMillis() + 10000;
        while (quiet < 4) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
                // Running the main looper may hand new work to the engine, so the quiet count
                // starts over.
                shadowOf(Looper.getMainLooper()).idle();
            } else if (engineQueued() && System.currentTimeMillis() < deadline) {
                quiet = 0;
                sleep(1);
            } else {
                quiet++;
                sleep(5);
            }
        }
    }

    /**
     * Whether the engine holds notices its dispatcher thread has not yet handed on (a busy machine can
     * keep that thread waiting); none can come while this thread holds the engine's queue.
     */
    private static boolean engineQueued() {
        ServiceFactory factory = ServiceFactory.getInstance();
        // If this thread already holds the factory's monitor, the dispatcher cannot hand anything
        // on meanwhile, so the queue counts as empty.
        if (Thread.holdsLock(factory)) {
            return false;
        }
        synchronized (factory) {
            // The queue is read by reflection and under the same monitor, so it is not read
            // halfway through a change.
            return !ReflectionHelpers.<List<?>>getField(factory, "mTasks").isEmpty();
        }
    }

    /** Lets the phone's clock run on, in tenth-of-a-second steps. */
    public static void advance(long millis) {
        // The clock moves in whole 100 ms steps, so the time is rounded up: 150 ms gives two steps
        // (200 ms) and 0 gives none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Settling after each step runs the engine work that step released before the next
            // step is timed.
            settle();
        }
    }

    /** The activity the given one started last, started by the phone, or null. */
    public static Activity follow(Activity from) {
        // Taking the next started intent removes it from the activity's record, so a second call
        // on the same activity gets the one after it or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            // Only intents naming an Activity subclass can be started here; any other class makes
            // asSubclass throw.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return start(type, next);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Taps the shown view (or list row, dialog button, or menu item) whose text is label; false when there is none. */
    public static boolean tap(Activity activity, String label) {
        // Dialogs are searched first because they lie over the activity, so a dialog button wins
        // over a screen view with the same label.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && click(dialog.getWindow().getDecorView(), label)) {
                settle();
                return true;
            }
        }
        if (click(activity.getWindow().getDecorView(), label)) {
            settle();
            return true;
        }
        Menu menu = menu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles match without regard to case, as views do in click; hidden items are skipped.
            if (item.isVisible() && label.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                // An item showing its own action view is clicked through that view, so its
                // provider's click handler runs rather than the activity's item handler.
                if (item.getActionView() != null) {
                    item.getActionView().performClick();
                } else {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                settle();
                return true;
            }
        }
        return false;
    }

    /**
     * The options menu: the one Robolectric saw created, or else the window's own (an activity whose
     * onCreateOptionsMenu does not call super).
     */
    public static Menu menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            // Asks the window for its options panel without creating one (false), then reads the
            // panel's menu field; a window with no panel gives null.
            Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                    ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
            menu = panel == null ? null : ReflectionHelpers.getField(panel, "menu");
        }
        return menu;
    }

    private static boolean click(View view, String label) {
        // A hidden view stops the search of its whole subtree.
        if (!view.isShown()) {
            return false;
        }
        // Text views match on their text, other views on their content description, for example an
        // icon button.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && label.equalsIgnoreCase(text.toString())) {
            if (view.isClickable()) {
                view.performClick();
                return true;
            }
            // A matching view that is not clickable is climbed toward the root; if it sits inside
            // an AdapterView, that list's item click fires for its row.
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    // Returns whatever performItemClick reports, so a list with no item click
                    // listener gives false here.
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        // A matching view that neither clicks nor sits in a list falls through to its children,
        // and the first match in depth-first order wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the screen shows: texts, [buttons], switches, the menu and open dialogs. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // The first line names the activity's class, so a test can tell which screen is shown.
        out.append("screen: ").append(activity.getClass().getSimpleName()).append('\n');
        read(activity.getWindow().getDecorView(), out);
        Menu menu = menu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                out.append("  menu: ").append(menu.getItem(i).getTitle()).append('\n');
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("dialog:\n");
                read(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void read(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        // The checks go from most to least specific: EditText and CompoundButton come before
        // Button because a CompoundButton is also a Button.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof EditText) {
                // A field prints as "[hint: text]", for example "[Name: Ann]".
                out.append("  [").append(((EditText) view).getHint()).append(": ").append(text).append("]\n");
            } else if (view instanceof CompoundButton) {
                // A checked switch labelled Mute prints "  [x] Mute", an unchecked one "  [ ]
                // Mute".
                out.append("  [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ").append(text).append('\n');
            } else if (view instanceof Button || view.isClickable()) {
                out.append("  [").append(text).append("]\n");
            } else if (!text.isEmpty()) {
                // Plain labels with empty text are left out, so blank views add no lines.
                out.append("  ").append(text).append('\n');
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                read(group.getChildAt(i), out);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost, so a caller that checks it can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
