/*
 * Tests the delivery ledger, a list of event JSON strings stored encrypted under one
 * shared-preferences key. Append validates id, type, size and raw flag, keeps one copy per id and
 * holds at most 64 events. Remove deletes by id and drops the key when the list empties. A stored
 * value that fails to read blocks append, remove and read until clearLedger deletes it.
 */
package sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeliveryLedgerTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        // The same preferences file the ledger writes, opened so the test can inspect and tamper
        // with the stored value.
        prefs = context.getSharedPreferences("galnerio_sentinel_delivery_ledger_v1", 0);
    }

    private static String event(String id, String type) throws Exception {
        return new JSONObject().put("event_id", id).put("type", type).put("status", "detected")
                .put("raw_stored", false).put("section", "si").toString();
    }

    /**
     * Rejections are RuntimeExceptions whose message is the stable error code.
     */
    private void assertRejected(String code, String eventJson) throws Exception {
        try {
            DeliveryLedger.appendEvent(context, eventJson);
            fail(code);
        } catch (RuntimeException e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void eventsAreKeptEncryptedUntilRemoved() throws Exception {
        DeliveryLedger.appendEvent(context, event("sentinel_a", "sentinel.detected"));
        DeliveryLedger.appendEvent(context, event("sentinel_b", "sentinel.service.started"));

        String stored = prefs.getString("encrypted_debts", null);
        // The stored text holds neither the event id nor the other marker, so events are not kept
        // readable.
        assertFalse(stored, stored.contains("sentinel_a") || stored.contains("c2VudGluZWxf"));
        assertEquals(Arrays.asList(event("sentinel_a", "sentinel.detected"), event("sentinel_b", "sentinel.service.started")),
                DeliveryLedger.readEventStrings(context));

        DeliveryLedger.removeEvent(context, "sentinel_a");
        // Removing an unknown id is a no-op rather than an error.
        DeliveryLedger.removeEvent(context, "unknown_id");
        assertEquals(Arrays.asList(event("sentinel_b", "sentinel.service.started")), DeliveryLedger.readEventStrings(context));
        DeliveryLedger.removeEvent(context, "sentinel_b");
        // Removing the last event deletes the key instead of storing an empty list.
        assertFalse(prefs.contains("encrypted_debts"));
        assertTrue(DeliveryLedger.readEventStrings(context).isEmpty());
    }

    @Test
    public void appendKeepsOneCopyPerIdRejectsForbiddenEventsAndHoldsAtMost64() throws Exception {
        String first = event("evt.0", "sentinel.timeout");
        DeliveryLedger.appendEvent(context, first);
        // Appending an identical event again is accepted without adding a copy.
        DeliveryLedger.appendEvent(context, first);
        assertEquals(1, DeliveryLedger.readEventStrings(context).size());
        // The same id with different content is a collision and is rejected.
        assertRejected("SENTINEL_DELIVERY_EVENT_ID_COLLISION", event("evt.0", "sentinel.error"));
        assertRejected("SENTINEL_DELIVERY_EVENT_ID_INVALID", event(".x", "sentinel.error"));
        assertRejected("SENTINEL_DELIVERY_EVENT_TYPE_INVALID", event("evt.t", "sentinel.other"));
        assertRejected("SENTINEL_DELIVERY_RAW_PAYLOAD_FORBIDDEN",
                new JSONObject(event("evt.r", "sentinel.error")).put("raw_stored", true).toString());
        // A 16400-character message pushes the event over the size limit.
        char[] big = new char[16400];
        Arrays.fill(big, 'a');
        assertRejected("SENTINEL_DELIVERY_EVENT_TOO_LARGE",
                new JSONObject(event("evt.big", "sentinel.error")).put("message", new String(big)).toString());

        // Together with evt.0 this makes exactly 64 events, so the next new id exceeds capacity.
        for (int i = 1; i < 64; i++) {
            DeliveryLedger.appendEvent(context, event("evt." + i, "sentinel.detected"));
        }
        assertRejected("SENTINEL_DELIVERY_LEDGER_CAPACITY_EXCEEDED", event("evt.64", "sentinel.detected"));
        // At capacity, re-appending an existing identical event is still accepted and the count
        // stays 64.
        DeliveryLedger.appendEvent(context, first);
        assertEquals(64, DeliveryLedger.readEventStrings(context).size());
    }

    @Test
    public void aCorruptLedgerBlocksAppendAndRemoveUntilCleared() throws Exception {
        DeliveryLedger.appendEvent(context, event("evt.1", "sentinel.detected"));
        String stored = prefs.getString("encrypted_debts", null);
        // Replacing the last eight characters of the stored text corrupts it, so it no longer
        // reads back.
        prefs.edit().putString("encrypted_debts", stored.substring(0, stored.length() - 8) + "AAAAAAAA").commit();

        for (Runnable call : new Runnable[]{
                () -> { try { DeliveryLedger.appendEvent(context, event("evt.2", "sentinel.detected")); } catch (Exception e) { throw new RuntimeException(e); } },
                () -> { try { DeliveryLedger.removeEvent(context, "evt.1"); } catch (Exception e) { throw new RuntimeException(e); } },
                () -> { try { DeliveryLedger.readEventStrings(context); } catch (Exception e) { throw new RuntimeException(e); } }}) {
            try {
                call.run();
                fail("a corrupt ledger was used");
            } catch (RuntimeException expected) {
                // the stored value stays as it was
            }
        }
        // The failed calls left the corrupt value in place instead of overwriting it.
        assertTrue(prefs.contains("encrypted_debts"));

        // Clearing is the way out: it deletes the key, and the ledger then starts empty.
        DeliveryLedger.clearLedger(context);
        assertFalse(prefs.contains("encrypted_debts"));
        DeliveryLedger.appendEvent(context, event("evt.2", "sentinel.detected"));
        assertEquals(Arrays.asList(event("evt.2", "sentinel.detected")), DeliveryLedger.readEventStrings(context));
    }
}
