/*
 * Feeds frames into a RenderSink on a paused main looper and records the listener's callbacks as
 * strings. Each frame call also runs whatever is due, so the events list reflects the sink's state
 * right after every frame. Clock time is moved only by idleFor, which lets the test place the
 * two-second frame gap exactly.
 */
package com.cisco.jabber.guest.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.cisco.jabber.jcf.JGRenderType;
import com.cisco.jabber.jcf.JGVideoLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderSinkTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * Each callback appends one string, so assertions compare the order and count of events.
     */
    private final RenderSink.RenderSinkListener listener = new RenderSink.RenderSinkListener() {
        public void onFramesDropped() {
            events.add("dropped");
        }

        public void onFramesResumed() {
            events.add("resumed");
        }

        public void onFrameSizeChanged(int width, int height) {
            events.add(width + "x" + height);
        }

        public void onFirstFrame() {
            events.add("first");
        }
    };

    /** A 1280x720 frame whose region of interest runs from the top left corner to (right, bottom). */
    private static void frame(RenderSink sink, int right, int bottom) {
        // The size argument is 1280 × 720 × 3 / 2 = 1382400 bytes, the I420 layout of one full
        // luma plane plus two quarter-size chroma planes.
        sink.render(JGRenderType.Remote, JGVideoLayout.I420, 1280, 720, 0, 0, bottom, right, 0L, 1280 * 720 * 3 / 2);
        run(0);
    }

    private static void run(long millis) {
        // idleFor moves the looper clock forward and runs posted work that becomes due; run(0)
        // only runs work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertEvents(String... expected) {
        // Clearing after each check means every assertion sees only the events since the previous
        // one.
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void firstFrameSizeChangesAndGapsOfTwoSecondsAreReportedOnceEach() {
        RenderSink sink = new RenderSink();
        Handler handler = new Handler(Looper.getMainLooper());
        // The listener is given the main-looper handler, so callbacks arrive only when that looper
        // is run.
        sink.setRenderSinkListener(handler, listener);

        frame(sink, 1279, 719);
        frame(sink, 1279, 719);
        // The region's right and bottom edges are inclusive, so 1279 × 719 reports 1280x720; a
        // repeated frame of the same size reports nothing.
        assertEvents("first", "1280x720");
        frame(sink, 639, 359);
        assertEvents("640x360");

        // Forty frames 80 ms apart (3200 ms in all) never leave a two-second gap, so no drop is
        // reported.
        for (int i = 0; i < 40; i++) {
            run(80);
            frame(sink, 639, 359);
        }
        run(1990);
        assertEvents();
        // The drop is reported exactly 2000 ms after the last frame: 1990 ms is not enough.
        run(10);
        assertEvents("dropped");
        run(5000);
        // A long gap is reported once and does not repeat.
        assertEvents();
        frame(sink, 639, 359);
        assertEvents("resumed");
        run(2000);
        assertEvents("dropped");

        // Setting the listener again starts over, so the next frame reports first and its size
        // anew.
        sink.setRenderSinkListener(handler, listener);
        frame(sink, 639, 359);
        assertEvents("first", "640x360");
    }
}
