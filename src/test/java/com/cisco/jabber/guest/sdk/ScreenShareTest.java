/*
 * Tests remote screen share during a call dialed through InCall.LINK. As the timings show, with
 * uri 4000 a share starts after the answer, and with 4001 it also ends later. A share adds a
 * DataView page to the call's ViewPager, and ending it removes the page. Other checks cover
 * double-tap zoom and drag panning, the End confirmation during a share, and the loading dialog
 * counted in the screen text.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    @After
    public void tearDown() throws Exception {
        InCall.end();
    }

    @Test
    public void remoteShareJoinsThePagerAndCanBeZoomedAndPanned() throws Exception {
        // By 3000 after the answer, the share has started and its loading dialog is shown.
        MainActivity activity = connect(4000);
        Phone.advance(3000);
        Dialog launch = dialogWith("Loading the shared screen…");
        assertNotNull(launch);
        ViewPager pager = activity.findViewById(R.id.jgsdk_call_fragment_view_pager);
        // There are two pages, and the pager moves to the share page at index 1 with the
        // indicators visible.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jgsdk_viewpager_indicators).getVisibility());
        // The share page is the pager's last child.
        DataView share = (DataView) pager.getChildAt(pager.getChildCount() - 1);
        Phone.advance(500);
        assertFalse(launch.isShowing());
        TextureView texture = share.getTextureView();
        float x = share.getWidth() / 2f;
        float y = share.getHeight() / 2f;
        // Touch times are in milliseconds from uptimeMillis. The second down comes 100 after the
        // first up, inside the platform's double-tap window.
        long t = SystemClock.uptimeMillis();
        touch(share, t, MotionEvent.ACTION_DOWN, x, y);
        touch(share, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(share, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(share, t + 200, MotionEvent.ACTION_UP, x, y);
        // A double tap zooms the texture to exactly 2.
        assertEquals(2f, texture.getScaleX(), 0f);
        float before = texture.getX();
        // An 80-pixel leftward drag while zoomed pans, so the texture's x must change.
        touch(share, t + 1000, MotionEvent.ACTION_DOWN, x, y);
        touch(share, t + 1050, MotionEvent.ACTION_MOVE, x - 40, y);
        touch(share, t + 1100, MotionEvent.ACTION_MOVE, x - 80, y);
        touch(share, t + 1150, MotionEvent.ACTION_UP, x - 80, y);
        assertNotEquals(before, texture.getX(), 0f);
    }

    @Test
    public void shareEndRemovesTheSharePageAndKeepsTheRemoteView() throws Exception {
        MainActivity activity = connect(4001);
        // At 2500 after the answer, the share page exists. By 6500 the share has ended.
        Phone.advance(2500);
        ViewPager pager = activity.findViewById(R.id.jgsdk_call_fragment_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        Phone.advance(4000);
        // After the share ends, one page remains, the current item is 0, every child is a
        // RemoteView, the indicators are INVISIBLE and the call stays connected.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertTrue(pager.getChildAt(i) instanceof RemoteView);
        }
        // The loop above passes with no children, so at least one is required here.
        assertTrue(pager.getChildCount() > 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.jgsdk_viewpager_indicators).getVisibility());
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, InCall.state());
    }

    @Test
    public void endingTheCallDuringAShareAsksFirst() throws Exception {
        MainActivity activity = connect(4000);
        Phone.advance(3500);
        // During a share, End asks "End call?", and Cancel keeps the call connected.
        assertTrue(Phone.tap(activity, "End"));
        assertTrue(Phone.screen(activity).contains("End call?"));
        assertTrue(Phone.tap(activity, "Cancel"));
        assertFalse(Phone.screen(activity).contains("End call?"));
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, InCall.state());
        assertTrue(Phone.tap(activity, "End"));
        // The second End tap answers the confirmation, which disconnects the call and finishes the
        // activity.
        assertTrue(Phone.tap(activity, "End"));
        assertEquals(JabberGuestCall.State.GuestCallStateDisconnected, InCall.state());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLoadingDialogIsAddedOnceAndNotForAShareThatEndedInTheBackground() throws Exception {
        ActivityController<MainActivity> controller = InCall.open(Phone.intent(String.format(InCall.LINK, 4000)));
        Phone.tap(controller.get(), "Call");
        // The answer at 1600 plus 3500 more. By then the share's loading dialog has closed, so the
        // count is 0.
        Phone.advance(1600 + 3500);
        ViewPager pager = controller.get().findViewById(R.id.jgsdk_call_fragment_view_pager);
        DataView share = (DataView) pager.getChildAt(pager.getChildCount() - 1);
        assertEquals(0, loadingShown(controller.get()));

        // Replaying instance-available and share-started events by hand must add exactly one
        // loading dialog. onFirstFrame then closes it.
        share.processNewInstanceAvailable(new Intent(JabberGuestCall.ACTION_INSTANCE_AVAILABLE));
        share.processCallControlEvent(event(JabberGuestCall.CallControlEvent.remoteScreenShareStarted));
        Phone.settle();
        assertEquals(1, loadingShown(controller.get()));
        share.onFirstFrame();
        Phone.settle();

        // While the activity is paused, a share that starts and ends must leave no loading dialog
        // after resume.
        controller.pause();
        share.processCallControlEvent(event(JabberGuestCall.CallControlEvent.remoteScreenShareStarted));
        share.processCallControlEvent(event(JabberGuestCall.CallControlEvent.remoteScreenShareEnded));
        controller.resume();
        Phone.settle();
        assertEquals(0, loadingShown(controller.get()));
    }

    private static Intent event(JabberGuestCall.CallControlEvent event) {
        // Wraps the event enum under the extra key the DataView handlers read.
        return new Intent(JabberGuestCall.ACTION_CALL_CONTROL_EVENT).putExtra("jgsdkCallControlEventValue", event);
    }

    /** How many times the shown screen and its open dialogs hold the loading text. */
    private static int loadingShown(MainActivity activity) {
        // A limit of -1 keeps trailing empty strings, so n occurrences always give n + 1 parts.
        // For example, "aXbX" split on X gives "a", "b" and "" for a count of 2.
        return Phone.screen(activity).split("Loading the shared screen…", -1).length - 1;
    }

    private static MainActivity connect(int uri) {
        MainActivity activity = InCall.open(Phone.intent(String.format(InCall.LINK, uri))).get();
        Phone.tap(activity, "Call");
        Phone.advance(1600);
        // Checking here makes a test fail at connect if the answer did not arrive.
        assertEquals(JabberGuestCall.State.GuestCallStateConnected, InCall.state());
        return activity;
    }

    /**
     * Returns the first shown dialog that has a view whose text contains text, or null if none
     * does.
     */
    private static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<View>();
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so the view must not keep it.
        event.recycle();
    }
}
