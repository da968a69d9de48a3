/*
 * Checks that a sentinel broadcast is queued as a page delivery only when the sender has not
 * marked it as already persisted, and that a broadcast without the payload extra adds nothing.
 * Deliveries are counted in the shadow bridge by their event_id, and each broadcast is followed by
 * a stretch of main-looper pumping so the receiver's work can land.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowGalnerioRustBridge;

@RunWith(RobolectricTestRunner.class)
public class SentinelReceiverTest {

    private static int queued(String eventId) {
        int count = 0;
        // Holds the shadow class's lock while iterating, so the loop does not run while code
        // synchronized on the same class changes the map.
        synchronized (ShadowGalnerioRustBridge.class) {
            for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
                if (eventId.equals(delivery.payload.optString("event_id"))) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void broadcast(Application app, Intent intent) throws InterruptedException {
        // Limits the broadcast to the app's own package so only its receiver gets it.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Fifty rounds of idling plus 10 ms sleeps give the receiver about half a second to finish
        // work it hands off.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10L);
        }
    }

    @Test
    public void aSentinelBroadcastIsQueuedForThePageUnlessTheServiceAlreadyPersistedIt() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        StartExample.launch();
        Application app = RuntimeEnvironment.getApplication();
        String event = new JSONObject().put("event_id", "sentinel_rx1").put("type", "sentinel.timeout")
                .put("command", "#always-armed").put("request_id", "rx_1").put("detected_at", 1L)
                .put("status", "timeout").put("raw_stored", false).toString();

        broadcast(app, new Intent("com.galnerio.client.SENTINEL_EVENT").putExtra("payload", event)
                .putExtra("ui_delivery_persisted", true));
        // Marked as persisted by the service, so no delivery is queued.
        assertEquals(0, queued("sentinel_rx1"));
        broadcast(app, new Intent("com.galnerio.client.SENTINEL_EVENT").putExtra("payload", event));
        assertEquals(1, queued("sentinel_rx1"));
        int total = ShadowGalnerioRustBridge.deliveries.size();
        // Uses the key event instead of payload, so the receiver finds no payload and the delivery
        // count stays where it was.
        broadcast(app, new Intent("com.galnerio.client.SENTINEL_EVENT").putExtra("event", event));
        assertEquals(total, ShadowGalnerioRustBridge.deliveries.size());
    }
}
