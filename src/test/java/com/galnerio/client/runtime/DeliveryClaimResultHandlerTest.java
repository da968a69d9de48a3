/*
 * Drives MainActivity's UI delivery loop against ShadowGalnerioRustBridge, whose deliveries map
 * shows each item's status, attempts, error code and retry time. The page helper plays the
 * WebView: it answers "true" to the readiness probe and gives every other evaluated script the
 * chosen answer. The activity turns that answer into an ack or a nack. A drain runs the readiness
 * probe, claims items, evaluates one script per delivery and settles each one. A failed probe or a
 * deferred item leaves alarmRetry set for a later drain.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ShadowGalnerioRustBridge;

/** The UI delivery loop (J8): queued deliveries are claimed, handed to the page and settled. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryClaimResultHandlerTest {
    /**
     * The exact script the loop evaluates to ask whether the page is ready. The helper uses an
     * exact match to tell probes from delivery scripts.
     */
    private static final String READY_PROBE = "window.__GALNERIO_UI_DELIVERY_READY__===true";
    private MainActivity main;
    /**
     * The shadow keeps returning the last callback until a new script is evaluated. Comparing
     * identity with this one stops the same evaluation from being answered twice.
     */
    private ValueCallback<String> answered;

    @Before
    public void launch() throws Exception {
        main = StartExample.mainScreen();
        // Lets any drain started by the launch settle before a test queues its own items.
        page("\"delivered\"", 0);
    }

    /** A sentinel detection queued for the page; its delivery id. */
    private static String queueSentinel(String eventId, String section) throws Exception {
        // Only the section varies between tests. "si" reaches the page, while "xx" ends up
        // rejected.
        JSONObject receipt = (JSONObject) GalnerioRustBridge.INSTANCE.enqueue_sentinel_ui_delivery_IoAF18A(new JSONObject()
                .put("event_id", eventId).put("type", "sentinel.detected").put("command", "#always-armed")
                .put("request_id", "req-" + eventId).put("detected_at", 1_700_000_000_000L).put("status", "detected")
                .put("raw_stored", false).put("section", section).put("action", "tap").put("source", "audio.sound")
                .put("confidence", 0.9).toString());
        // The delivery id keys ShadowGalnerioRustBridge.deliveries, which the tests read to check
        // each item's outcome.
        return receipt.getString("delivery_id");
    }

    /**
     * Plays the page until the loop rests: says it is ready, and answers each delivery with answer.
     * Returns the delivery scripts the page got.
     */
    private List<String> page(String answer, int expected) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // The helper gives up after 10 seconds with an AssertionError that lists the scripts seen
        // so far.
        long deadline = System.currentTimeMillis() + 10000L;
        long quietSince = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(main.webView).getLastEvaluatedJavascript();
            ValueCallback<String> callback = shadowOf(main.webView).getLastEvaluatedJavascriptCallback();
            if (callback != null && callback != answered) {
                answered = callback;
                // A new evaluation restarts the quiet window, because the loop is still active.
                quietSince = 0;
                if (READY_PROBE.equals(script)) {
                    callback.onReceiveValue("true");
                } else {
                    seen.add(script);
                    callback.onReceiveValue(answer);
                }
            } else if (!main.deliveryRunning && seen.size() >= expected) {
                if (quietSince == 0) quietSince = System.currentTimeMillis();
                if (System.currentTimeMillis() - quietSince > 150) return seen;
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("the delivery loop did not rest; seen " + seen);
    }

    @Test
    public void aQueuedDetectionReachesThePageAndIsAcknowledged() throws Exception {
        String id = queueSentinel("ev-1", "si");
        main.drainPendingDeliveries();
        List<String> seen = page("\"delivered\"", 1);
        assertEquals(1, seen.size());
        // A delivered item reaches the page as a galnerio:diagnostic CustomEvent, and the
        // "delivered" answer acks it.
        assertTrue(seen.get(0), seen.get(0).contains("new CustomEvent(\"galnerio:diagnostic\""));
        assertTrue(seen.get(0), seen.get(0).contains("Sinapse SI detectada por audio.sound."));
        assertEquals("acked", ShadowGalnerioRustBridge.deliveries.get(id).status);
    }

    @Test
    public void anUndeliveredItemIsDeferredWithItsCodeAndRetriedWhenDue() throws Exception {
        String notReady = queueSentinel("ev-2", "ga");
        // a page not ready yet gets nothing claimed; the drain is retried a second later
        main.drainPendingDeliveries();
        // The loop is stepped by hand so the probe can be answered "false". The loop then stops, a
        // retry alarm is set, and attempts stay at 0 because nothing was claimed.
        shadowOf(Looper.getMainLooper()).idle();
        answered = shadowOf(main.webView).getLastEvaluatedJavascriptCallback();
        assertEquals(READY_PROBE, shadowOf(main.webView).getLastEvaluatedJavascript());
        answered.onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.deliveryRunning);
        assertNotNull(main.alarmRetry);
        assertEquals(0, ShadowGalnerioRustBridge.deliveries.get(notReady).attempts);

        main.drainPendingDeliveries();
        // Answering "not_ready" nacks the item with UI_WEBVIEW_NOT_READY. It stays pending with a
        // retry time in the future.
        page("\"not_ready\"", 1);
        ShadowGalnerioRustBridge.Delivery deferred = ShadowGalnerioRustBridge.deliveries.get(notReady);
        assertEquals("pending", deferred.status);
        assertEquals("UI_WEBVIEW_NOT_READY", deferred.errorCode);
        assertTrue(deferred.nextRetryAt > System.currentTimeMillis());
        // the empty claim that follows schedules the next drain for the retry time
        assertNotNull(main.alarmRetry);

        // an item the page contract refuses is settled as rejected, not retried at once
        String rejected = queueSentinel("ev-3", "xx");
        main.drainPendingDeliveries();
        // No delivery script reaches the page, yet the item carries UI_DELIVERY_SENTINEL_REJECTED
        // and stays pending.
        assertTrue(page("\"delivered\"", 0).isEmpty());
        assertEquals("UI_DELIVERY_SENTINEL_REJECTED", ShadowGalnerioRustBridge.deliveries.get(rejected).errorCode);
        assertEquals("pending", ShadowGalnerioRustBridge.deliveries.get(rejected).status);

        // past its sixth attempt an item is quarantined, and the count is reported once
        ShadowGalnerioRustBridge.deliveries.get(rejected).attempts = 6;
        GalnerioRustBridge.INSTANCE.nack_ui_delivery_gIAlu_s(rejected, "UI_DELIVERY_SENTINEL_REJECTED");
        main.drainPendingDeliveries();
        page("\"delivered\"", 0);
        assertEquals(1L, main.lastQuarantinedCount);
        assertFalse(main.deliveryRunning);
    }
}
