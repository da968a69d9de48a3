/*
 * Exercises the companion-device pairing flow, where a pair command stays pending until the
 * association callback hands over a chooser IntentSender. When launching that sender throws, the
 * page receives a diagnostic error event for the command and the stored pairing request id is
 * cleared. When the launch succeeds, the chooser is started for a result and the pairing state
 * keeps the request id.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestTaskTest {

    /**
     * Parses the JSON value that follows "detail:" in the last evaluated script; nextValue reads
     * just that one value and leaves the rest of the script unread.
     */
    private static JSONObject lastDiagnosticEvent(MainActivity main) throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("galnerio:diagnostic"));
        return (JSONObject) new org.json.JSONTokener(script.substring(script.indexOf("detail:") + 7).trim()).nextValue();
    }

    @Test
    public void aFoundCompanionDeviceOpensThePairingChooserAndAFailedLaunchIsReported() throws Exception {
        MainActivity main = StartExample.mainScreen();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CompanionDeviceManager companion = main.getSystemService(CompanionDeviceManager.class);
        // Any immutable PendingIntent serves as the chooser, since only its IntentSender is passed
        // to the callback.
        IntentSender chooser = PendingIntent.getActivity(main, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();

        // A pairing whose chooser cannot be launched ends with an error event for its command.
        GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("p1", "diagnostics",
                "run:diagnostics/bluetooth/pair", new JSONObject()));
        // The throw is switched on after the post and before the callback, so only the chooser
        // launch fails.
        shadowOf(main).setThrowIntentSenderException(true);
        shadowOf(companion).getLastAssociationCallback().onAssociationPending(chooser);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = lastDiagnosticEvent(main);
        assertEquals("run:diagnostics/bluetooth/pair", event.getString("command"));
        // The request id the event carries is the envelope id "p1" with a "req-" prefix.
        assertEquals("req-p1", event.getString("request_id"));
        assertEquals("PendingIntent was canceled", event.getString("error"));
        assertNull(main.diagnostics.pairingRequestId);

        shadowOf(main).setThrowIntentSenderException(false);
        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("p2", "diagnostics",
                "run:diagnostics/bluetooth/pair", new JSONObject()));
        assertEquals(reply.toString(), "pending", reply.getJSONObject("result").getString("status"));
        shadowOf(companion).getLastAssociationCallback().onAssociationPending(chooser);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser was launched for a result with request code 7731, and the pairing state
        // records both the launch and the pending request id.
        assertEquals(7731, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertTrue(main.diagnostics.pairingChooserLaunched);
        assertEquals("req-p2", main.diagnostics.pairingRequestId);
    }
}
