/*
 * Drives the Djow overlay's touch handling. The setup starts GalnerioDjowOverlayService with a
 * show command, takes its overlay view and lays it out at 1000 x 600; the tests then dispatch raw
 * MotionEvents to it. A gesture picks a section, the runtime queues a sinapse event through the
 * bridge, and the registry's last event reports the outcome. actionEvent polls that registry until
 * a new put:sinapse/event report appears, and the tests compare the report with the runner event
 * the bridge shadow recorded.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import host.ShadowGalnerioRustBridge;

/** Choosing an action on the overlay (J4): a tap or swipe becomes a sinapse event for the runtime. */
@RunWith(RobolectricTestRunner.class)
public class DjowOverlayViewTest {
    private DjowOverlayView view;

    @Before
    public void showOverlay() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        StartExample.launch();
        // Clearing the registry keeps actionEvent(null) from taking a report left by an earlier
        // test.
        GalnerioDjowRegistry.INSTANCE.resetState();
        // The overlay permission is reported as granted before the service is started.
        ShadowSettings.setCanDrawOverlays(true);
        GalnerioDjowOverlayService service = Robolectric.buildService(GalnerioDjowOverlayService.class).create().get();
        service.onStartCommand(GalnerioDjowOverlayServiceTest.command("com.galnerio.client.DJOW_SHOW", "run:djow/show", "s1"), 0, 1);
        view = service.overlayView;
        // The view is measured and laid out by hand because it sits in no window; without this
        // getWidth and getHeight stay 0 and every point from at() collapses onto the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);
    }

    /** A point of the half disc: at the angle (degrees, 0 to -180 above the centre) and fraction of its radius. */
    private float[] at(double degrees, double fraction) {
        // The half disc stands on the bottom edge at its horizontal centre, so its radius is the
        // smaller of half the width and the full height. With 1000 x 600 that is min(500, 600) =
        // 500; at(-157.5, 0.6) gives radius 300 and the point (500 + cos(-157.5°)·300, 600 +
        // sin(-157.5°)·300) ≈ (223, 485).
        double radius = Math.min(view.getWidth() / 2.0, view.getHeight()) * fraction;
        // Angles between 0 and -180 have a negative sine, so the points lie above the bottom edge.
        return new float[]{(float) (view.getWidth() / 2.0 + Math.cos(Math.toRadians(degrees)) * radius),
                (float) (view.getHeight() + Math.sin(Math.toRadians(degrees)) * radius)};
    }

    private void tap(float[] point) {
        touch(point[0], point[1], point[0], point[1]);
    }

    /**
     * Down and up share one down time and are 50 ms apart; a tap passes the same point for both.
     */
    private void touch(float downX, float downY, float upX, float upY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    /** The next djow event about an overlay action, once the runtime worker has answered. */
    private static JSONObject actionEvent(String previous) throws Exception {
        // Idles the looper and reads the registry's last event every 10 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = GalnerioDjowRegistry.INSTANCE.getLastEvent();
            // An event whose text equals previous is skipped, so a report that was already read is
            // not returned again. Only put:sinapse/event reports count.
            if (last != null && !last.equals(previous) && new JSONObject(last).getString("command").equals("put:sinapse/event")) {
                return new JSONObject(last);
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("no action event");
    }

    @Test
    public void aTapOnASliceQueuesItsSinapseEventAndTellsThePage() throws Exception {
        // upper left of the half disc: the "ps" slice (-180..-135 degrees)
        tap(at(-157.5, 0.6));
        JSONObject event = actionEvent(null);
        assertEquals("ok action_selected", event.getString("status") + " " + event.getString("event"));
        JSONObject details = event.getJSONObject("details");
        assertEquals("ps", details.getString("section"));
        assertEquals("tap", details.getString("gesture"));
        assertTrue(details.getBoolean("queued"));
        // raw_action is in the queued runner event but not in the copy kept in the report's
        // details.
        assertFalse(details.getJSONObject("sinapse_event").has("raw_action"));
        // Exactly one runner event: the tap was queued once.
        assertEquals(1, ShadowGalnerioRustBridge.runnerEvents.size());
        String queued = ShadowGalnerioRustBridge.runnerEvents.get(0);
        assertTrue(queued, queued.startsWith("run:runner/on-sinapse|"));
        JSONObject sinapse = new JSONObject(queued.substring(queued.indexOf('|') + 1));
        // The report's request_id and the queued event's event_id are the same value, which links
        // the two.
        assertEquals(event.getString("request_id"), sinapse.getString("event_id"));
        // The action id is "djow_" followed by the section.
        assertEquals("djow_ps", sinapse.getString("action_id"));
        assertEquals("tap", sinapse.getString("raw_action"));
    }

    @Test
    public void aSwipeChoosesByDirectionAndAFailedQueueIsReported() throws Exception {
        // A swipe from the centre to the left edge, drifting 10 px down, counts as a "left" swipe
        // and picks "si".
        touch(view.getWidth() / 2f, view.getHeight() / 2f, 0, view.getHeight() / 2f + 10);
        JSONObject swiped = actionEvent(null);
        assertEquals("si", swiped.getJSONObject("details").getString("section"));
        assertEquals("left", swiped.getJSONObject("details").getString("swipe_direction"));
        // a tap outside the half disc chooses nothing
        tap(at(-30, 1.2));
        tap(at(-150, 1.2));
        // The looper is idled, given 200 ms and idled again, so a late answer to either tap would
        // have arrived before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowGalnerioRustBridge.runnerEvents.size());

        // With installedDataDir cleared, queuing fails, and the report carries
        // RUNTIME_NOT_INSTALLED.
        ShadowGalnerioRustBridge.installedDataDir = null;
        // An almost vertical upward swipe from the bottom centre picks "ps".
        touch(view.getWidth() / 2f, view.getHeight() - 1, view.getWidth() / 2f + 5, 0);
        // The earlier swipe's report is passed as previous, so actionEvent waits for the new one.
        JSONObject failed = actionEvent(swiped.toString());
        assertEquals("error action_enqueue_failed RUNTIME_NOT_INSTALLED",
                failed.getString("status") + " " + failed.getString("event") + " " + failed.getString("error"));
        assertEquals("ps", failed.getJSONObject("details").getString("section"));
        assertFalse(failed.getJSONObject("details").getBoolean("queued"));
    }
}
