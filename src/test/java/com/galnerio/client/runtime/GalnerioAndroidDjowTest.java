/*
 * Drives the djow commands end to end under Robolectric. Each test posts a command through the
 * main screen's WebView bridge, reads the djow envelope out of the bridge reply, and then checks
 * the services, broadcasts and page events that follow. The registry is a shared singleton, so
 * @Before resets it and grants draw-over-apps permission before every test, and the tests that
 * need the opposite revoke it themselves. Page events are read back from the last script the
 * WebView evaluated once the main looper is idle. The context-capture tests feed activity results
 * and looper time to walk a capture through consent, capture and each way it can end.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import host.ShadowWebViewCompat;

/** The page's djow commands (J1), the event relay to the page (J2) and the one-shot context capture (J6). */
@RunWith(RobolectricTestRunner.class)
public class GalnerioAndroidDjowTest {
    /**
     * The screen whose WebView receives posted messages; the destroy test rebinds it to a screen
     * whose lifecycle that test drives.
     */
    private MainActivity main;
    private Application app;

    @Before
    public void launch() throws Exception {
        main = StartExample.mainScreen();
        app = RuntimeEnvironment.getApplication();
        // The registry outlives a single test, so without this reset a held capture slot, stored
        // actions or a last event from one test would leak into the next.
        GalnerioDjowRegistry.INSTANCE.resetState();
        // Grants the overlay permission by default so that show reaches the service start; the
        // refusal test turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The page posts a djow command; the bridge's result (the djow envelope). */
    private JSONObject ask(String id, String command, JSONObject params) throws Exception {
        // Wraps the command in the bridge envelope and copies the id into params as request_id
        // unless params already has one, so a test can set a different request_id on purpose to
        // get a mismatch. The put changes the caller's params object in place.
        return post(new JSONObject().put("channel", "galnerio-native").put("kind", "resolve").put("message_id", id)
                .put("scope", "djow").put("command", command).put("request_id", id)
                .put("params", params.has("request_id") ? params : params.put("request_id", id)));
    }

    private JSONObject post(JSONObject message) throws Exception {
        // Posts the message as the page would, naming the bridge object and the page origin; the
        // shadow collects whatever the bridge replies.
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", message.toString());
        // Only the first reply is read. The bridge-level ok must be true even when the djow
        // envelope inside reports an error, which describe shows instead.
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    /** The last djow event the app dispatched to the page, or null. */
    private JSONObject lastPageEvent() throws Exception {
        // Idles the main looper first so that events dispatched from posted tasks have reached the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('galnerio:djow', { detail: ";
        // Only the most recent script counts, so if anything else was evaluated after the last
        // djow event this returns null.
        if (script == null || !script.startsWith(prefix)) return null;
        // Cuts off the prefix and the closing " }));" to leave just the JSON detail object.
        return new JSONObject(script.substring(prefix.length(), script.length() - " }));".length()));
    }

    private static String describe(JSONObject envelope) throws Exception {
        // A null error prints as "null" because JSONObject.get returns JSONObject.NULL, so a
        // success reads like "ok status_snapshot null".
        return envelope.getString("status") + " " + envelope.getString("event") + " " + envelope.get("error");
    }

    @Test
    public void thePageShowsTheOverlayThroughDjowCommands() throws Exception {
        JSONObject status = ask("m1", "get:djow/status", new JSONObject());
        assertEquals("ok status_snapshot null", describe(status));
        // The overlay capability reads available because @Before granted the draw-over-apps
        // permission.
        assertEquals("available", status.getJSONObject("snapshot").getJSONObject("capabilities").getString("djow_overlay"));

        // " Fire" is trimmed and lowercased to "fire", and both the snapshot and the service
        // intent carry that form.
        JSONObject shown = ask("m2", "run:djow/show", new JSONObject().put("theme", " Fire"));
        assertEquals("pending overlay_transition_pending null", describe(shown));
        assertEquals("show", shown.getJSONObject("details").getString("operation"));
        assertEquals("fire", shown.getJSONObject("snapshot").getString("theme"));
        // Show answers pending while the overlay service is started with the normalized theme and
        // the command's request id as extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioDjowOverlayService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.galnerio.client.DJOW_SHOW", started.getAction());
        assertEquals("fire", started.getStringExtra("theme"));
        assertEquals("m2", started.getStringExtra("request_id"));

        // summon modes are normalized before the summon service is started in the foreground
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // " Shake,,shake" is trimmed, lowercased, stripped of the empty entry and deduplicated to
        // "shake". The accelerometer added above is what lets shake through.
        JSONObject summon = ask("m3", "run:djow/summon/start", new JSONObject().put("modes", " Shake,,shake"));
        assertEquals("pending summon_starting null", describe(summon));
        Intent summonStart = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioDjowSummonService.class.getName(), summonStart.getComponent().getClassName());
        assertEquals("com.galnerio.client.DJOW_SUMMON_START", summonStart.getAction());
        assertEquals("shake", summonStart.getStringExtra("modes"));
        // Stop also answers pending and reaches the summon service as a DJOW_SUMMON_STOP intent.
        assertEquals("pending summon_stop_pending null", describe(ask("m4", "run:djow/summon/stop", new JSONObject())));
        assertEquals("com.galnerio.client.DJOW_SUMMON_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void djowCommandsRefuseWhatTheirRulesForbid() throws Exception {
        // the params must repeat the envelope's request id and hold only the command's keys
        assertEquals("error command_failed DJOW_REQUEST_ID_MISMATCH",
                describe(ask("r1", "get:djow/status", new JSONObject().put("request_id", "other"))));
        // Any key beyond the ones the command takes fails validation, even on a command with no
        // params of its own.
        assertEquals("error command_failed DJOW_PARAMS_INVALID",
                describe(ask("r2", "get:djow/status", new JSONObject().put("extra", 1))));
        // An unknown command yields command_rejected, a different event from the command_failed of
        // a bad parameter.
        assertEquals("error command_rejected UNSUPPORTED_DJOW_COMMAND", describe(ask("r3", "run:djow/dance", new JSONObject())));
        // A theme name outside the accepted set fails with its own code.
        assertEquals("error command_failed DJOW_THEME_INVALID",
                describe(ask("r4", "run:djow/theme", new JSONObject().put("theme", "purple"))));
        // a rejected action list leaves the stored actions as they were
        JSONArray twice = new JSONArray().put(new JSONObject().put("section", "si")).put(new JSONObject().put("section", " SI"));
        // " SI" normalizes to "si", so both entries name the same section and the whole list is
        // refused.
        assertEquals("error command_failed DJOW_ACTION_SECTION_INVALID",
                describe(ask("r5", "put:djow/actions", new JSONObject().put("actions", twice))));
        // The registry still holds the four actions it had after the reset, so nothing from the
        // refused list was stored.
        assertEquals(4, GalnerioDjowRegistry.getActions().length());
        // The key "Constructor" is refused as a context key.
        assertEquals("error command_failed DJOW_CONTEXT_KEY_INVALID",
                describe(ask("r6", "put:djow/context", new JSONObject().put("context", new JSONObject().put("Constructor", 1)))));
        JSONObject deep = new JSONObject();
        // Nine wrappers around an empty object give ten nested levels, more than a context is
        // allowed to hold.
        for (int level = 0; level < 9; level++) deep = new JSONObject().put("k", deep);
        assertEquals("error command_failed DJOW_CONTEXT_TOO_DEEP",
                describe(ask("r7", "put:djow/context", new JSONObject().put("context", deep))));
        // no draw-over-apps permission: show asks for it and starts nothing
        ShadowSettings.setCanDrawOverlays(false);
        JSONObject denied = ask("r8", "run:djow/show", new JSONObject());
        // Without the permission the status is permission_required, and the details name the
        // system settings action for granting it.
        assertEquals("permission_required overlay_permission_required OVERLAY_PERMISSION_REQUIRED", describe(denied));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", denied.getJSONObject("details").getString("settings_action"));
        // Show started no service on this path.
        assertNull(shadowOf(app).getNextStartedService());
        // summon: known modes only, the microphone needs its permission, shake needs an accelerometer
        assertEquals("error summon_start_rejected DJOW_SUMMON_MODES_INVALID",
                describe(ask("r9", "run:djow/summon/start", new JSONObject().put("modes", "shake,laser"))));
        // No accelerometer is registered in this test, yet for "shake, MICROPHONE" the missing
        // microphone permission is what gets reported. Mixed case and spaces are accepted here as
        // well.
        assertEquals("permission_required microphone_permission_required DJOW_RECORD_AUDIO_PERMISSION_REQUIRED",
                describe(ask("r10", "run:djow/summon/start", new JSONObject().put("modes", "shake, MICROPHONE"))));
        // Modes may also arrive as a JSON array; shake alone then fails on the missing sensor.
        assertEquals("unavailable summon_unavailable DJOW_SHAKE_SENSOR_UNAVAILABLE",
                describe(ask("r11", "run:djow/summon/start", new JSONObject().put("modes", new JSONArray().put("shake")))));
        // a capture is one-shot and never keeps the raw image
        assertEquals("error command_failed DJOW_CONTEXT_PARAMS_INVALID", describe(ask("r12", "run:djow/context/capture/start",
                new JSONObject().put("mode", "one_shot").put("raw_image_stored", "false"))));
        // None of the refused commands started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anAcceptedDjowEventReachesThePageAndARejectedOneDoesNot() throws Exception {
        // Builds an ok hidden event from the live registry status and the overlay capability
        // entry.
        JSONObject hidden = GalnerioSensoryWebBoundary.createEvent("ok", "hidden", "run:djow/hide", "e1",
                System.currentTimeMillis(), GalnerioDjowRegistry.status(app), new JSONObject(),
                GalnerioDjowRegistry.buildCapabilityEntry(app, "djow_overlay", null), null);
        GalnerioDjowRegistry.dispatchEvent(app, hidden);
        // The newest broadcast is the relay: a DJOW_EVENT intent limited to this app's package.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.galnerio.client.DJOW_EVENT", broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        JSONObject seen = lastPageEvent();
        // The page receives the event unchanged.
        assertEquals(hidden.toString(), seen.toString());

        // This event is a copy, so hidden stays as it was, with a new id and an extra "raw" key.
        // It is refused, and both the page's last event and the registry's last event stay at e1.
        GalnerioDjowRegistry.dispatchEvent(app, new JSONObject(hidden.toString()).put("request_id", "e2").put("raw", "x"));
        assertEquals("e1", lastPageEvent().getString("request_id"));
        assertEquals("e1", new JSONObject(GalnerioDjowRegistry.INSTANCE.getLastEvent()).getString("request_id"));
    }

    @Test
    public void closingTheMainScreenEndsItsCaptureAndStopsRelayingEvents() throws Exception {
        // A second screen built from the same intent lets the test pause, stop and destroy it.
        // main is rebound so that ask posts to this screen's WebView.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        main = second.get();
        GalnerioAndroidDjow djow = main.djow;
        // Starts a capture so that destroying the screen has one to end.
        ask("x1", "run:djow/context/capture/start", ONE_SHOT());
        // Destroying the screen unregisters djow, clears the capture slot and records the end as
        // ACTIVITY_DESTROYED under the capture's request id.
        second.pause().stop().destroy();
        assertFalse(djow.registered);
        assertFalse(GalnerioDjowRegistry.INSTANCE.getContextCaptureActive());
        JSONObject ended = new JSONObject(GalnerioDjowRegistry.INSTANCE.getLastEvent());
        assertEquals("x1 DJOW_CONTEXT_CAPTURE_ACTIVITY_DESTROYED", ended.getString("request_id") + " " + ended.getString("error"));
        // The djow receiver must no longer be among the app's registered receivers.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(wrapper.getBroadcastReceiver() != djow.receiver);
        }
    }

    /**
     * The only start params these tests get accepted: one_shot mode, with raw_image_stored as the
     * boolean false, since the string "false" is refused.
     */
    private static final JSONObject ONE_SHOT() throws Exception {
        return new JSONObject().put("mode", "one_shot").put("raw_image_stored", false);
    }

    @Test
    public void aConsentedCaptureStartsTheCaptureServiceAndReportsItsEnd() throws Exception {
        JSONObject requested = ask("c1", "run:djow/context/capture/start", ONE_SHOT());
        // The start marks the capture active in the snapshot at once, before any consent.
        assertEquals("pending context_capture_permission_requested null", describe(requested));
        assertTrue(requested.getJSONObject("snapshot").getBoolean("context_capture_active"));
        // The consent request is launched from a posted task, so the looper must run before it
        // shows up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8844, consent.requestCode);

        // Granting consent starts the capture service with the result code and the request id, and
        // moves the pending request into its CAPTURE phase.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioContextCaptureService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.galnerio.client.DJOW_CONTEXT_CAPTURE", service.getAction());
        assertEquals("c1", service.getStringExtra("request_id"));
        assertEquals(Activity.RESULT_OK, service.getIntExtra("result_code", 0));
        assertEquals(GalnerioAndroidDjow.ContextCapturePhase.CAPTURE, main.djow.pendingRequest.phase);

        // Creating and starting the service by hand runs its capture path inside the test. The end
        // arrives as a page event, and both the registry slot and the screen's pending request are
        // cleared.
        Robolectric.buildService(GalnerioContextCaptureService.class, service).create().startCommand(0, 1);
        JSONObject end = lastPageEvent();
        assertEquals("c1", end.getString("request_id"));
        assertEquals(end.toString(), "context_capture_failed", end.getString("event"));
        // no MediaProjection here: the service ends the capture as failed, and says so to the page
        assertEquals("DJOW_CONTEXT_CAPTURE_FAILED", end.getString("error"));
        assertFalse(GalnerioDjowRegistry.INSTANCE.getContextCaptureActive());
        assertNull(main.djow.pendingRequest);
    }

    @Test
    public void aCaptureEndsOnDenialTimeoutOrStopAndFreesItsSlot() throws Exception {
        // Only one capture runs at a time: while d1 waits for consent, d2 is refused as busy.
        ask("d1", "run:djow/context/capture/start", ONE_SHOT());
        assertEquals("error context_capture_failed DJOW_CONTEXT_CAPTURE_BUSY",
                describe(ask("d2", "run:djow/context/capture/start", ONE_SHOT())));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled consent ends d1 as denied and starts no service.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        JSONObject denied = lastPageEvent();
        assertEquals("d1", denied.getString("request_id"));
        assertEquals("DJOW_CONTEXT_CAPTURE_PERMISSION_DENIED", denied.getString("error"));
        assertNull(shadowOf(app).getNextStartedService());

        // the slot is free again; an unanswered consent times out after 60 s
        assertEquals("pending", ask("d3", "run:djow/context/capture/start", ONE_SHOT()).getString("status"));
        // Advancing the looper clock by 61 s passes the consent deadline, so d3 ends as timed out
        // without any result arriving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        JSONObject timedOut = lastPageEvent();
        assertEquals("d3", timedOut.getString("request_id"));
        assertEquals("DJOW_CONTEXT_CAPTURE_PERMISSION_TIMED_OUT", timedOut.getString("error"));

        // stop reports whether a capture was running, and the running one ends as stopped
        ask("d4", "run:djow/context/capture/start", ONE_SHOT());
        // Stop ends d4 at once: the answer is ok with was_active true, the snapshot is already
        // inactive, and a STOPPED end event goes out for d4.
        JSONObject stopped = ask("d5", "run:djow/context/capture/stop", new JSONObject());
        assertEquals("ok context_capture_stopped null", describe(stopped));
        assertTrue(stopped.getJSONObject("details").getBoolean("was_active"));
        assertFalse(stopped.getJSONObject("snapshot").getBoolean("context_capture_active"));
        JSONObject ended = lastPageEvent();
        assertEquals("d4", ended.getString("request_id"));
        assertEquals("DJOW_CONTEXT_CAPTURE_STOPPED", ended.getString("error"));
        // A second stop finds nothing running and reports was_active false.
        assertFalse(ask("d6", "run:djow/context/capture/stop", new JSONObject()).getJSONObject("details").getBoolean("was_active"));

        // after consent the capture itself has 15 s
        ask("d7", "run:djow/context/capture/start", ONE_SHOT());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // With consent given, 16 s on the looper clock passes the capture deadline, and d7 ends as
        // TIMED_OUT rather than PERMISSION_TIMED_OUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        JSONObject late = lastPageEvent();
        assertEquals("d7", late.getString("request_id"));
        assertEquals("DJOW_CONTEXT_CAPTURE_TIMED_OUT", late.getString("error"));
    }

    @Test
    public void theCaptureServiceStartsNothingForARequestThatIsNotPending() throws Exception {
        // p1 holds the capture slot while its consent is pending.
        ask("p1", "run:djow/context/capture/start", ONE_SHOT());
        String before = GalnerioDjowRegistry.INSTANCE.getLastEvent();
        // A hand-built start for request "old", which is not the pending one, even though it
        // carries a RESULT_OK consent.
        Intent stale = new Intent(app, GalnerioContextCaptureService.class).setAction("com.galnerio.client.DJOW_CONTEXT_CAPTURE")
                .putExtra("command", "run:djow/context/capture/start").putExtra("request_id", "old")
                .putExtra("started_at", 1L).putExtra("result_code", Activity.RESULT_OK).putExtra("result_data", new Intent());
        GalnerioContextCaptureService service = Robolectric.buildService(GalnerioContextCaptureService.class, stale).create().startCommand(0, 1).get();
        // The service stops itself and never enters the foreground (notification id 0). It
        // dispatches nothing and leaves p1 pending with the slot still held.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(before, GalnerioDjowRegistry.INSTANCE.getLastEvent());
        assertTrue(GalnerioDjowRegistry.INSTANCE.getContextCaptureActive());
        assertEquals("p1", GalnerioDjowRegistry.INSTANCE.getPendingRequestId());
    }

    /** An RGBA frame of width x height with rowStride bytes a row. */
    static class Frame extends Image {
        /**
         * The PixelFormat constant returned by getFormat; the measurement below refuses RGB_888.
         */
        final int format;
        final int width;
        final int height;
        /**
         * Bytes per row in the buffer. It may exceed width * 4, which leaves padding at the end of
         * each row.
         */
        final int rowStride;
        /**
         * The single plane's backing buffer of rowStride * height bytes, handed out by getPlanes.
         */
        final ByteBuffer buffer;
        /**
         * Set by close so a test can see that the image was released.
         */
        boolean closed;

        Frame(int format, int width, int height, int rowStride, byte[] pixels) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            // Allocates the full stride for every row, padding included, filled with zeros.
            this.buffer = ByteBuffer.allocate(rowStride * height);
            for (int y = 0; y < height; y++) {
                // Each row starts at its stride offset, while the source array packs rows at width
                // * 4 bytes each.
                buffer.position(y * rowStride);
                // Copies one row, capped at the stride. With rowStride 6 and width 2 only 6 of the
                // 8 bytes fit, which is the short-row case tested below.
                buffer.put(pixels, y * width * 4, Math.min(rowStride, width * 4));
            }
            // Resets position to 0 and limit to capacity so readers see the whole buffer.
            buffer.clear();
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { closed = true; }
        @Override public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return rowStride; }
                // Four bytes per pixel, matching RGBA.
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    @Test
    public void aFrameIsMeasuredByItsVisiblePixelsAndWipedAfterwards() {
        // One white pixel and one black pixel, both opaque.
        byte[] pixels = {(byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255};
        Frame tight = new Frame(PixelFormat.RGBA_8888, 2, 1, 8, pixels);
        // The same pixels with 8 padding bytes after the row; byte 12 lies in that padding.
        Frame padded = new Frame(PixelFormat.RGBA_8888, 2, 1, 16, pixels);
        padded.buffer.put(12, (byte) 9);
        GalnerioContextCaptureService.CaptureMetadata a = GalnerioContextCaptureService.buildMetadata(tight);
        GalnerioContextCaptureService.CaptureMetadata b = GalnerioContextCaptureService.buildMetadata(padded);
        assertEquals(64, a.contentSha256.length());
        // Equal hashes show that padding bytes are left out of the measurement.
        assertEquals(a.contentSha256, b.contentSha256);
        // White at 255 and black at 0 average to 127.5.
        assertEquals(127.5, a.averageLuminance, 1e-9);
        assertEquals(2, a.width);

        // Releasing zeroes the whole buffer, padding too, and closes the image.
        GalnerioContextCaptureService.releaseImage(padded);
        assertTrue(padded.closed);
        assertArrayEquals(new byte[16], padded.buffer.array());
        try {
            // An RGB_888 frame is refused with the format code.
            GalnerioContextCaptureService.buildMetadata(new Frame(PixelFormat.RGB_888, 2, 1, 8, pixels));
            throw new AssertionError("a non-RGBA frame was measured");
        } catch (IllegalArgumentException expected) {
            assertEquals("DJOW_CONTEXT_CAPTURE_FRAME_FORMAT_INVALID", expected.getMessage());
        }
        try {
            // A stride of 6 is shorter than the 8 bytes that two RGBA pixels need.
            GalnerioContextCaptureService.buildMetadata(new Frame(PixelFormat.RGBA_8888, 2, 1, 6, pixels));
            throw new AssertionError("a row shorter than its pixels was measured");
        } catch (IllegalArgumentException expected) {
            assertEquals("DJOW_CONTEXT_CAPTURE_FRAME_STRIDE_INVALID", expected.getMessage());
        }
    }
}
