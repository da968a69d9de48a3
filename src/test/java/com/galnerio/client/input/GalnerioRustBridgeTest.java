/*
 * Tests the native bridge singleton's UI delivery queue and its sentinel session calls. A call
 * either returns a JSONObject whose status field is checked, or a kotlin Result.Failure whose
 * exception message is the error code. The queue lives in the shared INSTANCE, so state can carry
 * over between tests; @Before claims and acks anything left over, and each test then enqueues,
 * claims and settles its own items.
 */
package com.galnerio.client.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Result;

@RunWith(RobolectricTestRunner.class)
public class GalnerioRustBridgeTest {
    /**
     * Static and shared by every test, so deliveries one test leaves unsettled can show up in the
     * next test's claims unless they are drained.
     */
    private static final GalnerioRustBridge bridge = GalnerioRustBridge.INSTANCE;

    /**
     * Asserts that the raw return is a Result.Failure, putting the actual value in the assertion
     * message if it is not. It returns the exception message, which the tests compare with the
     * expected error code.
     */
    private static String failure(Object result) {
        assertTrue(String.valueOf(result), result instanceof Result.Failure);
        return ((Result.Failure) result).exception.getMessage();
    }

    /**
     * Builds the JSON text of a detected sentinel event. The request_id is derived from the id, so
     * "sentinel_q1" gives "req_sentinel_q1". The error key is present but holds JSON null.
     */
    private static String event(String id, String command) throws Exception {
        return new JSONObject().put("event_id", id).put("type", "sentinel.detected").put("command", command)
                .put("request_id", "req_" + id).put("detected_at", 5L).put("status", "detected")
                .put("message", "Sinapse PS detectada.").put("raw_stored", false).put("error", JSONObject.NULL).toString();
    }

    /** Acknowledges whatever an earlier caller left in the queue. */
    @Before
    public void drainQueue() {
        // Anything other than a JSONObject, such as a failure, means nothing was claimed and there
        // is nothing to acknowledge.
        Object claimed = bridge.claim_ui_deliveries_d1pmJ48();
        if (claimed instanceof JSONObject) {
            JSONArray deliveries = ((JSONObject) claimed).optJSONArray("deliveries");
            // Every delivery this claim returned is acked, so a test's first claim sees only what
            // that test enqueued.
            for (int i = 0; i < deliveries.length(); i++) {
                bridge.ack_ui_delivery_IoAF18A(deliveries.optJSONObject(i).optString("delivery_id"));
            }
        }
    }

    @Test
    public void aSentinelEventIsQueuedClaimedAndAcknowledgedOnce() throws Exception {
        // The same event is enqueued twice. The second receipt reports already_pending with
        // duplicate true instead of adding a second item.
        JSONObject receipt = (JSONObject) bridge.enqueue_sentinel_ui_delivery_IoAF18A(event("sentinel_q1", "#always-armed"));
        assertEquals("pending", receipt.getString("status"));
        JSONObject again = (JSONObject) bridge.enqueue_sentinel_ui_delivery_IoAF18A(event("sentinel_q1", "#always-armed"));
        assertEquals("already_pending", again.getString("status"));
        assertTrue(again.getBoolean("duplicate"));

        // A single delivery comes back, which shows the duplicate enqueue added nothing.
        JSONObject batch = (JSONObject) bridge.claim_ui_deliveries_d1pmJ48();
        assertEquals(1, batch.getJSONArray("deliveries").length());
        JSONObject delivery = batch.getJSONArray("deliveries").getJSONObject(0);
        assertEquals("sentinel_q1", delivery.getJSONObject("payload").getString("event_id"));
        String id = delivery.getString("delivery_id");
        // Ack is idempotent: the second ack reports already_acked rather than failing, and an
        // acked item is never claimed again.
        assertEquals("acked", ((JSONObject) bridge.ack_ui_delivery_IoAF18A(id)).getString("status"));
        assertEquals("already_acked", ((JSONObject) bridge.ack_ui_delivery_IoAF18A(id)).getString("status"));
        assertEquals(0, ((JSONObject) bridge.claim_ui_deliveries_d1pmJ48()).getJSONArray("deliveries").length());
    }

    @Test
    public void repliesAndArgumentsOutsideTheContractBecomeFailuresWithTheirCode() throws Exception {
        // A nacked delivery waits for its retry time.
        bridge.enqueue_sentinel_ui_delivery_IoAF18A(event("sentinel_q2", "run:diagnostics/sentinel/start"));
        // The drain in @Before leaves this as the only claimable delivery, so index 0 is the one
        // just enqueued.
        String id = ((JSONObject) bridge.claim_ui_deliveries_d1pmJ48()).getJSONArray("deliveries").getJSONObject(0).getString("delivery_id");
        // Nacking with an upper-case code defers the item. The next claim then returns no
        // deliveries but still counts it as pending, with a positive next_retry_at.
        JSONObject deferred = (JSONObject) bridge.nack_ui_delivery_gIAlu_s(id, "UI_WEBVIEW_NOT_READY");
        assertEquals("deferred", deferred.getString("status"));
        JSONObject waiting = (JSONObject) bridge.claim_ui_deliveries_d1pmJ48();
        assertEquals(0, waiting.getJSONArray("deliveries").length());
        assertEquals(1, waiting.getInt("pending"));
        assertTrue(waiting.getLong("next_retry_at") > 0);
        // Acked here so the deferred item does not stay pending for later tests.
        bridge.ack_ui_delivery_IoAF18A(id);

        // Input that breaks the contract comes back as a Failure: an id like "ui_ABC", an error
        // code in lower case with spaces, and an event with no event_id.
        assertEquals("UI_DELIVERY_ID_INVALID", failure(bridge.ack_ui_delivery_IoAF18A("ui_ABC")));
        assertEquals("UI_DELIVERY_ERROR_CODE_INVALID", failure(bridge.nack_ui_delivery_gIAlu_s(id, "webview not ready")));
        assertEquals("UI_DELIVERY_SENTINEL_EVENT_ID_INVALID",
                failure(bridge.enqueue_sentinel_ui_delivery_IoAF18A("{\"type\":\"sentinel.error\"}")));
        // Sessions: a false answer and a native exception both come back as failures.
        assertEquals(kotlin.Unit.INSTANCE, bridge.install_runtime_IoAF18A(RuntimeEnvironment.getApplication().getDataDir().getPath()));
        // The runtime is installed into the app's data directory first. Opening the same session
        // id a second time then fails with SENTINEL_SESSION_OPEN_FAILED.
        assertEquals(kotlin.Unit.INSTANCE, bridge.open_sentinel_session_IoAF18A("session_b1"));
        assertEquals("SENTINEL_SESSION_OPEN_FAILED", failure(bridge.open_sentinel_session_IoAF18A("session_b1")));
        // While the session is open, normalize returns JSON text that has a section field.
        assertTrue(new JSONObject((String) bridge.normalize_sentinel_BWLJW6A("session_b1", "camera", 2.0, 0.8)).has("section"));
        assertEquals(kotlin.Unit.INSTANCE, bridge.close_sentinel_session_IoAF18A("session_b1"));
        // A second close fails. After the close, normalize on that session fails with
        // SENTINEL_SESSION_NOT_OPEN.
        assertEquals("SENTINEL_SESSION_CLOSE_FAILED", failure(bridge.close_sentinel_session_IoAF18A("session_b1")));
        assertEquals("SENTINEL_SESSION_NOT_OPEN", failure(bridge.normalize_sentinel_BWLJW6A("session_b1", "camera", 2.0, 0.8)));
    }
}
