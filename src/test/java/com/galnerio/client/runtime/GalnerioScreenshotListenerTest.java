/*
 * Drives the diagnostics screenshot listener from start to stop under Robolectric. A resolve
 * message posted through the page bridge starts the listener, and a capture notice is injected
 * straight into the activity's registered observer. The test then checks what reaches the runner
 * queue and the page script. Starting opens a runner session whose id the diagnostics object
 * keeps. Stopping must close that session and drop the callback, so a later notice adds nothing to
 * the queue.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.ShadowGalnerioRustBridge;
import host.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class GalnerioScreenshotListenerTest {

    /** The page's request to the native bridge, and the result it gets back. */
    static JSONObject resolve(MainActivity main, String command, JSONObject params, String requestId) throws Exception {
        // The request id is reused to form the message_id, so each call within a test needs its
        // own id.
        String message = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve")
                .put("message_id", "msg_" + requestId).put("scope", "diagnostics").put("command", command)
                .put("params", params).put("request_id", requestId).toString();
        // Only the first reply is read, because a resolve is expected to answer with a single
        // message.
        List<Object> replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "http://tauri.localhost", message).messages;
        JSONObject reply = new JSONObject((String) replies.get(0));
        // The whole reply becomes the failure text, so a rejected command shows its error in the
        // test output.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    /** The system's screen-capture notice, as the activity's registered observer receives it. */
    private static void screenCaptured(Activity activity) {
        // The handler and its observer are read by reflection and the observer is called directly,
        // which raises the same path the system notice would.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        Object observer = ReflectionHelpers.getField(handler, "mObserver");
        ReflectionHelpers.callInstanceMethod(observer, "onScreenCaptured");
        // Idling the main looper runs whatever the observer posted, so the queue and the page
        // script are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScreenCaptureReachesTheRunnerAndThePageWithoutItsContent() throws Exception {
        MainActivity main = StartExample.mainScreen();

        JSONObject started = resolve(main, "#screenshot-listener", new JSONObject(), "shot_1");
        assertEquals("ok", started.getString("status"));
        assertTrue(started.getJSONObject("details").getBoolean("enabled"));
        String sessionId = main.diagnostics.screenshotSessionId;
        assertTrue(ShadowGalnerioRustBridge.openSessions.contains(sessionId));

        // Recording the size first lets the test read exactly the entry this capture adds, at
        // index runnerEvents.
        int runnerEvents = ShadowGalnerioRustBridge.runnerEvents.size();
        screenCaptured(main);
        String queued = ShadowGalnerioRustBridge.runnerEvents.get(runnerEvents);
        assertTrue(queued, queued.startsWith("run:runner/on-screenshot|"));
        // A queued entry reads "run:runner/on-screenshot|" followed by JSON, so the payload starts
        // after the first '|'.
        JSONObject event = new JSONObject(queued.substring(queued.indexOf('|') + 1));
        assertEquals("android_screen_capture_callback", event.getString("source"));
        // Only the fact of a capture travels: content_captured and raw_stored are both false.
        assertFalse(event.getBoolean("content_captured"));
        assertFalse(event.getBoolean("raw_stored"));
        String shown = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(shown, shown.contains("galnerio:diagnostic") && shown.contains("#screenshot-listener")
                && shown.contains(event.getString("id")) && shown.contains("\"runner_enqueued\":true"));

        JSONObject stopped = resolve(main, "#screenshot-listener-stop", new JSONObject(), "shot_2");
        assertEquals("ok", stopped.getString("status"));
        assertNull(main.diagnostics.screenshotCallback);
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains(sessionId));
        screenCaptured(main);
        // The size is still runnerEvents + 1, so the notice after stop queued nothing.
        assertEquals(runnerEvents + 1, ShadowGalnerioRustBridge.runnerEvents.size());
    }
}
