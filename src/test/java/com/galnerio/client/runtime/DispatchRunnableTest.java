/*
 * Drives three background paths of the client end to end under Robolectric: an NFC tag seen while
 * a sentinel started by a page request is running, the boot broadcast that re-arms a saved
 * sentinel, and the queue that holds a UI delivery until the page says it is ready. Each test
 * starts the app through StartExample and feeds input through the platform shadows. It then runs
 * the main looper and reads what the bridge shadow recorded (runner events, deliveries) and what
 * the app broadcast or started. The helpers boot and await poll against wall-clock deadlines
 * because part of this work finishes off the main thread.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.galnerio.client.armed.SentinelConstants;
import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.input.GalnerioRustBridge;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import host.ShadowGalnerioRustBridge;
import sentinel.TargetRegistry;

/** Jobs the app's small dispatched tasks carry: NFC detection, boot re-arm, UI delivery readiness. */
@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {

    @Test
    public void anNfcTagSeenInSentinelModeReachesTheRunnerAndTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NfcAdapter.getDefaultAdapter only returns an adapter when the package manager reports
        // the NFC feature, so the feature is set before the adapter is fetched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = StartExample.mainScreen();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        // The reply is "pending" because a detection cannot be known yet; it arrives later as a
        // runner event and a broadcast.
        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("nfc1", "diagnostics",
                "run:diagnostics/sentinel/start", new JSONObject().put("targets", new JSONArray().put("nfc"))));
        assertEquals(reply.toString(), "pending", reply.getJSONObject("result").getString("status"));
        // Reader mode is switched on by main-thread work that the request posts, so the looper
        // must run before isInReaderMode can be true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).isInReaderMode());

        // Tag has no public constructor, so its static createMockTag is called by reflection, here
        // with one technology entry and an empty extras bundle.
        Tag tag = org.robolectric.util.ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{0x05, 0x2a}),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int[].class, new int[]{1}),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle[].class, new android.os.Bundle[]{new android.os.Bundle()}),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, 0L));
        shadowOf(adapter).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();

        // Entries have the form "command|json". The loop keeps the last on-nfc entry, so events
        // left by earlier work in the shared list do not hide this one.
        String queued = null;
        for (String entry : ShadowGalnerioRustBridge.runnerEvents) {
            if (entry.startsWith("run:runner/on-nfc|")) {
                queued = entry;
            }
        }
        assertNotNull(ShadowGalnerioRustBridge.runnerEvents.toString(), queued);
        // The JSON body starts after the first '|'; a '|' inside the JSON does not matter because
        // indexOf finds the separator first.
        JSONObject event = new JSONObject(queued.substring(queued.indexOf('|') + 1));
        assertEquals("sentinel.detected", event.getString("type"));
        // The expected request id carries the "nfc1" that was passed to envelope for the start
        // request.
        assertEquals("req-nfc1", event.getString("request_id"));
        assertEquals("nfc.tag", event.getString("source"));
        // One tag ends the listen, so reader mode is off again after the tag is handled.
        assertFalse(shadowOf(adapter).isInReaderMode());
        Intent broadcast = null;
        // As with the runner events, the last SENTINEL_EVENT broadcast is taken, because earlier
        // broadcasts stay in the shadow's list.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.galnerio.client.SENTINEL_EVENT".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        assertNotNull(broadcast);
        // The broadcast names the app's own package, so only this app's receivers get it.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        JSONObject payload = new JSONObject(broadcast.getStringExtra("payload"));
        assertTrue(payload.getBoolean("runner_enqueued"));
        // The broadcast payload and the JSON that TargetRegistry recorded last must be the same
        // text, field order included.
        assertEquals(payload.toString(), TargetRegistry.lastTarget);
    }

    /**
     * Sends the boot broadcast, runs the looper, and then waits up to 10 s for
     * GalnerioBootReceiver.bootInProgress to clear, because the receiver's work can still be
     * running after the looper is idle. The test fails if the flag is still set at the deadline.
     */
    private static void boot(Application app) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 10000;
        // Sleeps in 10 ms steps without idling the looper, so only off-main-thread work can clear
        // the flag here.
        while (GalnerioBootReceiver.bootInProgress.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(GalnerioBootReceiver.bootInProgress.get());
    }

    @Test
    public void bootReArmsAPersistentSentinelOnlyFromAValidConfiguration() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(SentinelConstants.PREFS_NAME, 0);
        // commit writes synchronously, so the stored configuration is in place before the boot
        // broadcast reads it.
        prefs.edit().putBoolean("enabled", true).putString("targets", "significant_motion").commit();
        boot(app);
        // With "significant_motion" as the stored target, the boot starts
        // GalnerioAlwaysArmedService with ACTION_RESTORE.
        Intent restore = shadowOf(app).getNextStartedService();
        assertNotNull(restore);
        assertEquals(SentinelConstants.ACTION_RESTORE, restore.getAction());
        assertEquals(GalnerioAlwaysArmedService.class.getName(), restore.getComponent().getClassName());
        assertTrue(RuntimeBootstrap.storageReady);
        // rearm_pending is left set after the restore intent goes out.
        assertTrue(prefs.getBoolean("rearm_pending", false));

        // A second boot with "camera" as the target is not re-armed: no service is started, and
        // the stored "enabled" key is removed, not just ignored.
        prefs.edit().putBoolean("enabled", true).putString("targets", "camera").commit();
        boot(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.contains("enabled"));
    }

    @Test
    public void aQueuedDeliveryWaitsForThePageToBeReadyAndIsAckedWhenDelivered() throws Exception {
        MainActivity main = StartExample.mainScreen();
        ShadowWebView view = shadowOf(main.webView);
        // Queues a full sentinel.detected payload through the bridge. The Kotlin Result comes back
        // boxed, as the value itself on success or as a Result.Failure on failure.
        Object receipt = GalnerioRustBridge.INSTANCE.enqueue_sentinel_ui_delivery_IoAF18A(new JSONObject()
                .put("event_id", "ev1").put("type", "sentinel.detected").put("command", "run:diagnostics/sentinel/start")
                .put("request_id", "r1").put("status", "detected").put("section", "si").put("action", "tap").put("source", "nfc.tag")
                .put("confidence", 1.0).put("started_at", 1L).put("detected_at", 2L).put("raw_stored", false)
                .put("runner_enqueued", true).put("error", JSONObject.NULL).toString());
        // The failure's text becomes the assertion message, so a failed enqueue shows its reason.
        assertFalse(String.valueOf(receipt), receipt instanceof kotlin.Result.Failure);

        main.drainPendingDeliveries();
        // Answering the readiness check with "false" tells the app the page is not ready. The
        // delivery must then stay pending with no attempt counted.
        await(view, "window.__GALNERIO_UI_DELIVERY_READY__===true").onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowGalnerioRustBridge.Delivery delivery = null;
        // Picks the ev1 delivery out of all queued deliveries, since other tests may have left
        // theirs in the shared map.
        for (ShadowGalnerioRustBridge.Delivery queued : ShadowGalnerioRustBridge.deliveries.values()) {
            if ("ev1".equals(queued.payload.optString("event_id"))) {
                delivery = queued;
            }
        }
        assertEquals("pending", delivery.status);
        assertEquals(0, delivery.attempts);

        main.drainPendingDeliveries();
        // The second drain gets "true" for readiness. The script that carries ev1's payload is
        // then answered with the JSON string "delivered", which is why the quotes are escaped.
        await(view, "window.__GALNERIO_UI_DELIVERY_READY__===true").onReceiveValue("true");
        await(view, "\"event_id\":\"ev1\"").onReceiveValue("\"delivered\"");
        long deadline = System.currentTimeMillis() + 5000;
        // The ack is recorded asynchronously, so the looper is idled in 10 ms steps for up to 5 s
        // until the status turns to "acked".
        while (!"acked".equals(delivery.status) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("acked", delivery.status);
    }

    /**
     * Runs the app until the page is asked to evaluate a script containing text; the page's answer.
     * Other deliveries met on the way (work left over from earlier tests) are taken as delivered.
     */
    private static android.webkit.ValueCallback<String> await(ShadowWebView view, String text) throws Exception {
        // Each pass idles the main looper and inspects only the last evaluated script, in 10 ms
        // steps for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        String answered = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = view.getLastEvaluatedJavascript();
            if (script != null && script.contains(text)) {
                // The matching script's callback is returned unanswered, so the caller decides
                // what the page replies.
                return view.getLastEvaluatedJavascriptCallback();
            }
            // `answered` is compared by reference, so each evaluated script object is answered
            // only once. Scripts ending in "return 'delivered';})()" are deliveries other than the
            // one being waited for.
            if (script != null && script != answered && script.endsWith("return 'delivered';})()")) {
                answered = script;
                view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"delivered\"");
            }
            Thread.sleep(10);
        }
        // On timeout, the last evaluated script becomes the failure message.
        throw new AssertionError(view.getLastEvaluatedJavascript());
    }
}
