/*
 * Tests the diagnostics tasks from the page's side. The run helper posts a resolve message on the
 * GalnerioNativeBridge channel from the Tauri origin through ShadowWebViewCompat, and waits for
 * the app's reply. Results that come later arrive as galnerio:diagnostic CustomEvent scripts,
 * which lastDiagnosticEvent parses. The significant-motion timeout task is built and run by hand
 * to check that it reports only once. The Bluetooth and notification probes run end to end.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.hardware.Sensor;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import host.ShadowWebViewCompat;

/** J17 (diagnostics probe tasks): DiagnosticConnectTask's timeouts and DiagnosticTask's dispatches, driven by the page. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticConnectTaskTest {


    /** The page's request to the diagnostics scope; the result it gets back. */
    static JSONObject run(MainActivity main, String command, String requestId, JSONObject params) throws Exception {
        // The message_id is derived from the request id, so "bt-1" gives "m-bt-1".
        String json = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve").put("message_id", "m-" + requestId)
                .put("scope", "diagnostics").put("command", command).put("request_id", requestId).put("params", params).toString();
        // The returned PageReplies collects every message the app posts back on this channel.
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "http://tauri.localhost", json);
        long deadline = System.currentTimeMillis() + 10000L;
        // Idles the main looper every 5 ms, for up to 10 seconds, until the first reply arrives.
        // That reply must have ok true, and only its result object is returned.
        while (replies.messages.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    /** The detail of the last "galnerio:diagnostic" event the app evaluated in the page. */
    static JSONObject lastDiagnosticEvent(MainActivity main) throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertNotNull(script);
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent(\"galnerio:diagnostic\", { detail: "));
        // The detail JSON starts just past "detail: ", which is 8 characters, and ends before the
        // last " }", the brace that closes the CustomEvent options.
        return new JSONObject(script.substring(script.indexOf("detail: ") + 8, script.lastIndexOf(" }")));
    }

    /**
     * Robolectric's SensorManager cannot arm a trigger sensor (the page's probe ends with
     * SIGNIFICANT_MOTION_REQUEST_FAILED), so the timeout task is built as the probe builds it.
     */
    @Test
    public void aSignificantMotionTimeoutReportsOnceToThePage() throws Exception {
        MainActivity main = StartExample.mainScreen();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        AtomicBoolean settled = new AtomicBoolean(false);
        // The task is stored into its own stop handle after construction, because the constructor
        // takes the handle before the task exists.
        Ref.ObjectRef stopHandle = new Ref.ObjectRef();
        DiagnosticConnectTask timeout = new DiagnosticConnectTask(42L, sensor, main.diagnostics, stopHandle,
                "run:diagnostics/input", "motion-1", "significant_motion", "significant_motion_probe_1", settled);
        stopHandle.element = timeout;

        // Calling run directly stands in for the timeout firing. The first run reports a timeout
        // and sets the shared settled flag.
        timeout.run();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("run:diagnostics/input", event.getString("command"));
        assertEquals("motion-1", event.getString("request_id"));
        assertEquals("timeout", event.getString("status"));
        assertEquals("SIGNIFICANT_MOTION_TIMEOUT", event.getString("error"));
        assertEquals("significant_motion", event.getJSONObject("details").getString("target"));
        assertEquals(1200L, event.getJSONObject("details").getLong("timeout_ms"));
        assertTrue(settled.get());

        // Only the first completion reports.
        main.webView.evaluateJavascript("marker", null);
        timeout.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("marker", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aBluetoothConnectRunsOffTheMainThreadAndReportsTheConnectedSocket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and the adapter enabled before MainActivity exists, so the
        // connect request can proceed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        MainActivity main = StartExample.mainScreen();
        // The marker shows when the asynchronous connect result has been evaluated in the page.
        main.webView.evaluateJavascript("marker", null);

        // The immediate reply only says pending. The outcome arrives later as a diagnostic event.
        JSONObject pending = run(main, "connect:bluetooth", "bt-1", new JSONObject().put("address", "aa:bb:cc:dd:ee:ff"));
        assertEquals(pending.toString(), "pending", pending.getString("status"));
        long deadline = System.currentTimeMillis() + 10000L;
        while ("marker".equals(shadowOf(main.webView).getLastEvaluatedJavascript()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }

        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("bt-1", event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        assertEquals("connected", event.getJSONObject("details").getString("state"));
        // The address is upper-cased before hashing and before it keys connectedSockets, and the
        // event carries only the hash. Once the connect settles, pendingConnects is empty.
        assertEquals(GalnerioAndroidDiagnostics.hashAddress("AA:BB:CC:DD:EE:FF"), event.getJSONObject("details").getString("address_hash"));
        assertTrue(main.diagnostics.connectedSockets.containsKey("AA:BB:CC:DD:EE:FF"));
        assertTrue(main.diagnostics.pendingConnects.isEmpty());
    }

    @Test
    public void aNotificationDiagnosticIsPostedThenReportedToThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = StartExample.mainScreen();

        run(main, "run:diagnostics/notification", "note-1", new JSONObject().put("title", "Probe").put("text", "hello"));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification id is the request id's hashCode, so "note-1" maps to one fixed id.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("note-1".hashCode());
        assertEquals("Probe", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("runtime_diagnostics_channel", posted.getChannelId());
        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("note-1", event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
    }
}
