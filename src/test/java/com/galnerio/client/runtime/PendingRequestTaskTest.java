package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestTaskTest {

    @Test
    public void anUnansweredDeviceAdminRequestTimesOutAfterAMinute() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        MainActivity main = (MainActivity) StartExample.launch().get(1);
        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("a1", "diagnostics",
                "run:diagnostics/device-admin/request", new JSONObject()));
        assertEquals("pending", reply.getJSONObject("result").getString("status"));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("req-a1", main.diagnostics.adminRequestId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.diagnostics.adminRequestId);
        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("run:diagnostics/device-admin/request", event.getString("command"));
        assertEquals("req-a1", event.getString("request_id"));
        assertEquals("timeout", event.getString("status"));
        assertEquals("DEVICE_ADMIN_REQUEST_TIMEOUT", event.getString("error"));
        assertEquals(60000L, event.getJSONObject("details").getLong("timeout_ms"));
    }

    private static JSONObject lastDiagnosticEvent(MainActivity main) throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("galnerio:diagnostic"));
        return (JSONObject) new org.json.JSONTokener(script.substring(script.indexOf("detail:") + 7).trim()).nextValue();
    }

    @Test
    public void aFoundCompanionDeviceOpensThePairingChooserOnceAndAFailedLaunchIsReported() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        MainActivity main = (MainActivity) StartExample.launch().get(1);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CompanionDeviceManager companion = main.getSystemService(CompanionDeviceManager.class);
        IntentSender chooser = PendingIntent.getActivity(main, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();

        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("p1", "diagnostics",
                "run:diagnostics/bluetooth/pair", new JSONObject()));
        assertEquals(reply.toString(), "pending", reply.getJSONObject("result").getString("status"));
        shadowOf(companion).getLastAssociationCallback().onAssociationPending(chooser);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7731, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertTrue(main.diagnostics.pairingChooserLaunched);
        assertEquals("req-p1", main.diagnostics.pairingRequestId);

        // A second pairing whose chooser cannot be launched ends with an error event for its command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(main.diagnostics.pairingRequestId);
        GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("p2", "diagnostics",
                "run:diagnostics/bluetooth/pair", new JSONObject()));
        shadowOf(main).setThrowIntentSenderException(true);
        shadowOf(companion).getLastAssociationCallback().onAssociationPending(chooser);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("run:diagnostics/bluetooth/pair", event.getString("command"));
        assertEquals("req-p2", event.getString("request_id"));
        assertEquals("PendingIntent was canceled", event.getString("error"));
        assertFalse(main.diagnostics.pairingChooserLaunched);
    }
}
