/*
 * Drives an NFC sentinel from the page's start command to the page's delivery under Robolectric.
 * The start command puts the shadow adapter into reader mode and records start and ready intents,
 * which the test hands to the always-armed service itself because the shadow application only
 * records started services. A discovered tag then reaches the runner as a queued event and ends
 * reader mode. A stop intent clears the active targets, and the detection later shows up among the
 * bridge's deliveries. A second request with a timeout shows the reader being released by the
 * looper clock alone, with no tag.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import host.ShadowGalnerioRustBridge;
import sentinel.TargetRegistry;

@RunWith(RobolectricTestRunner.class)
public class NfcSentinelStartTaskTest {

    /**
     * Polls the condition for up to 20 seconds and drains the main looper between checks, so work
     * that background threads post to the main thread gets to run. Once the deadline passes, the
     * assertion fails the test instead of leaving it looping forever. The 10 ms sleep gives worker
     * threads time to progress.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10L);
        }
    }

    @Test
    public void anNfcSentinelReadsATagForTheRunnerAndThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The NFC feature, the hardware flag and the enabled adapter are all set before the main
        // screen is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        MainActivity main = StartExample.mainScreen();
        // Discards services started while the main screen came up, so the next two started
        // services are the ones this request produced.
        shadowOf(app).clearStartedServices();

        JSONObject started = GalnerioScreenshotListenerTest.resolve(main, "run:diagnostics/sentinel/start",
                new JSONObject().put("targets", "nfc"), "nfc_req");
        // The start command answers pending at once; its outcome arrives later as events.
        assertEquals("pending", started.getString("status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).isInReaderMode());

        // The system delivers the start and the reader's ready signal to the service.
        Intent start = shadowOf(app).getNextStartedService();
        Intent ready = shadowOf(app).getNextStartedService();
        assertEquals("com.galnerio.client.SENTINEL_START", start.getAction());
        assertEquals("com.galnerio.client.SENTINEL_TARGET_READY", ready.getAction());
        assertEquals("nfc", ready.getStringExtra("targets"));
        assertEquals("nfc_req", ready.getStringExtra("request_id"));
        // The service is created from the start intent and then fed each intent with a rising
        // start id, in the order the system recorded them.
        GalnerioAlwaysArmedService service = Robolectric.buildService(GalnerioAlwaysArmedService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(ready, 0, 2);
        // Waits until the service holds no start ids; only then is nfc expected to be the single
        // active target.
        await(() -> service.startIds.isEmpty());
        assertEquals(Collections.singletonList("nfc"), TargetRegistry.getActiveTargets());

        shadowOf(adapter).dispatchTagDiscovered(NfcTagCallbackTest.tag(new byte[]{0x05, 0x2a}));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest runner event is a command, a '|', then a JSON payload, so everything after
        // the first '|' is parsed as the event.
        String queued = ShadowGalnerioRustBridge.runnerEvents.get(ShadowGalnerioRustBridge.runnerEvents.size() - 1);
        assertTrue(queued, queued.startsWith("run:runner/on-nfc|"));
        JSONObject event = new JSONObject(queued.substring(queued.indexOf('|') + 1));
        assertEquals("sentinel.detected", event.getString("type"));
        assertEquals("nfc_req", event.getString("request_id"));
        assertEquals("ps", event.getString("section"));
        assertEquals("nfc.tag", event.getString("source"));
        // One detection is enough to take the adapter out of reader mode.
        assertFalse(shadowOf(adapter).isInReaderMode());

        // The reader and the service's target are stopped; the page gets the detection.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.galnerio.client.SENTINEL_STOP", stop.getAction());
        service.onStartCommand(stop, 0, 3);
        assertTrue(TargetRegistry.getActiveTargets().isEmpty());
        // The event_id ties the runner event to the page delivery, so the wait below matches this
        // detection rather than any earlier delivery.
        String eventId = event.getString("event_id");
        // The receiver hands the broadcast detection to the activity, which queues it for the page.
        await(() -> {
            // The deliveries are scanned while holding the shadow class's monitor, because await
            // polls them while other threads may still be delivering.
            synchronized (ShadowGalnerioRustBridge.class) {
                for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
                    if (eventId.equals(delivery.payload.optString("event_id"))) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Without a tag, the reader stops when the request's time is up.
        GalnerioScreenshotListenerTest.resolve(main, "run:diagnostics/sentinel/start",
                new JSONObject().put("targets", "nfc").put("timeout_ms", 5000L), "nfc_req2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).isInReaderMode());
        // Advancing the looper by exactly the request's 5000 ms timeout is what ends reader mode
        // here, since no tag is dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}
