/*
 * Checks that turning on the screenshot listener through the page bridge makes a system screen
 * capture reach the runner as an event without image content, and that the page is told about it
 * through a script tied to the original request.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ShadowGalnerioRustBridge;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTaskFunctionTest {

    @Test
    public void aScreenshotWhileListeningReachesTheRunnerWithoutItsImage() throws Exception {
        // Starts from freshly reset device and bridge state, so only this test's events are
        // counted.
        MainActivity main = StartExample.mainScreen();
        JSONObject reply = GalnerioNativeBridgeTest.post(main,
                GalnerioNativeBridgeTest.envelope("s1", "diagnostics", "#screenshot-listener", new JSONObject()));
        assertTrue(reply.toString(), reply.getJSONObject("result").getJSONObject("details").getBoolean("enabled"));
        // Baseline taken after enabling, so events queued during launch or by the request itself
        // do not count.
        int queued = ShadowGalnerioRustBridge.runnerEvents.size();

        // What the system calls when the user takes a screenshot of this activity.
        main.diagnostics.screenshotCallback.captureCallback.onScreenCaptured();
        // Runs whatever the callback posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(queued + 1, ShadowGalnerioRustBridge.runnerEvents.size());
        String entry = ShadowGalnerioRustBridge.runnerEvents.get(queued);
        assertTrue(entry, entry.startsWith("run:runner/on-screenshot|"));
        // The event's JSON follows the first '|' in the entry.
        JSONObject event = new JSONObject(entry.substring(entry.indexOf('|') + 1));
        assertFalse(event.getBoolean("content_captured"));
        assertFalse(event.getBoolean("raw_stored"));
        assertTrue(event.getString("id").startsWith("screenshot_"));
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("galnerio:diagnostic") && script.contains("#screenshot-listener")
                && script.contains(event.getString("id")) && script.contains("req-s1"));
    }
}
