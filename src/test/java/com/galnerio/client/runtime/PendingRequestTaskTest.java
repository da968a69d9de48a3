package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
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
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        JSONObject event = (JSONObject) new org.json.JSONTokener(script.substring(script.indexOf("detail:") + 7).trim()).nextValue();
        assertEquals("run:diagnostics/device-admin/request", event.getString("command"));
        assertEquals("req-a1", event.getString("request_id"));
        assertEquals("timeout", event.getString("status"));
        assertEquals("DEVICE_ADMIN_REQUEST_TIMEOUT", event.getString("error"));
        assertEquals(60000L, event.getJSONObject("details").getLong("timeout_ms"));
    }
}
