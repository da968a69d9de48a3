package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The djow event contract every reply and page event passes through (plain JUnit: org.json only). */
public class GalnerioSensoryWebBoundaryTest {
    private static final long TS = 1_700_000_000_000L;

    /** A registry snapshot as status(null) reports it (capabilities "unknown"). */
    private static JSONObject snapshot(boolean captureActive) throws Exception {
        return GalnerioDjowRegistry.status(null).put("context_capture_active", captureActive);
    }

    private static JSONObject event(String status, String event, String command, JSONObject details,
            Object capability, Object error) throws Exception {
        return new JSONObject().put("schema", "galnerio.djow.event").put("version", 1).put("status", status)
                .put("event", event).put("command", command).put("request_id", "req-1").put("timestamp", TS)
                .put("details", details).put("snapshot", snapshot(false))
                .put("capability", capability == null ? JSONObject.NULL : capability)
                .put("error", error == null ? JSONObject.NULL : error);
    }

    private static JSONObject cap(String name, String state) throws Exception {
        return new JSONObject().put("name", name).put("state", state);
    }

    private static boolean accepted(JSONObject event) {
        return GalnerioSensoryWebBoundary.parseEvent(event.toString()) != null;
    }

    @Test
    public void createEventReturnsOnlyWhatTheContractAcceptsAndThrowsOtherwise() throws Exception {
        JSONObject built = GalnerioSensoryWebBoundary.createEvent("ok", "status_snapshot", "get:djow/status", "req-1",
                TS, snapshot(false), new JSONObject(), null, null);
        assertEquals("galnerio.djow.event", built.getString("schema"));
        assertEquals(1, built.getInt("version"));
        assertEquals(JSONObject.NULL, built.get("capability"));
        assertEquals(11, built.length());
        try {
            GalnerioSensoryWebBoundary.createEvent("ok", "status_snapshot", "get:djow/status", "req-1",
                    TS, snapshot(false), new JSONObject(), null, "SOME_ERROR");
            fail("an ok event with an error code was built");
        } catch (IllegalArgumentException expected) {
            assertEquals("DJOW_EVENT_CONTRACT_INVALID", expected.getMessage());
        }
    }

    @Test
    public void theEnvelopeRulesRejectEveryMismatch() throws Exception {
        JSONObject shown = event("ok", "shown", "run:djow/show", new JSONObject(), cap("djow_overlay", "available"), null);
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(shown.toString()));
        // exact keys: an extra or a missing envelope key
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("extra", 1).toString()));
        JSONObject noError = new JSONObject(shown.toString());
        noError.remove("error");
        assertNull(GalnerioSensoryWebBoundary.parseEvent(noError.toString()));
        // status <-> event and event <-> command pairing
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("status", "pending").toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("command", "run:djow/hide").toString()));
        // details must be empty for "shown"; timestamp must be positive; version must be the number 1
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("details", new JSONObject().put("x", 1)).toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("timestamp", 0).toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("version", "1").toString()));
        // ok carries no error; error statuses need a well-formed code
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("error", "OOPS_CODE").toString()));
        JSONObject failed = event("error", "overlay_failed", "run:djow/show", new JSONObject(), cap("djow_overlay", "available"), "DJOW_OVERLAY_FAILED");
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(failed.toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(failed.toString()).put("error", JSONObject.NULL).toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(failed.toString()).put("error", "bad code").toString()));
        // the snapshot's gesture map is fixed
        JSONObject tampered = new JSONObject(shown.toString());
        tampered.getJSONObject("snapshot").getJSONObject("gesture_map").put("swipe_left", "ga");
        assertNull(GalnerioSensoryWebBoundary.parseEvent(tampered.toString()));
        // capability: named after the event's family, state agreeing with the status, null for snapshots
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(shown.toString()).put("capability", cap("djow_sensor_summon", "available")).toString()));
        JSONObject permission = event("permission_required", "overlay_permission_required", "run:djow/show",
                new JSONObject().put("permission", "android.permission.SYSTEM_ALERT_WINDOW")
                        .put("settings_action", "android.settings.action.MANAGE_OVERLAY_PERMISSION"),
                cap("djow_overlay", "permission_required"), "OVERLAY_PERMISSION_REQUIRED");
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(permission.toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(permission.toString()).put("capability", cap("djow_overlay", "available")).toString()));
        JSONObject status = event("ok", "status_snapshot", "get:djow/status", new JSONObject(), null, null);
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(status.toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(status.toString()).put("capability", cap("djow_overlay", "available")).toString()));
        // rejections may echo an unknown djow command, but not a foreign one
        JSONObject rejected = event("error", "command_rejected", "run:djow/unknown", new JSONObject(), null, "UNSUPPORTED_DJOW_COMMAND");
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(rejected.toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(rejected.toString()).put("command", "run:other/x").toString()));
    }

    @Test
    public void contextCaptureEventsKeepTheirReasonAndCaptureStateRules() throws Exception {
        JSONObject failed = event("error", "context_capture_failed", "run:djow/context/capture/start",
                new JSONObject().put("reason", "DJOW_CONTEXT_CAPTURE_BUSY").put("raw_image_stored", false).put("raw_image_accessible", false),
                cap("djow_context_capture", "available"), "DJOW_CONTEXT_CAPTURE_BUSY");
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(failed.toString()));
        // the reason must equal the error, be a listed capture error, and nothing raw may be kept
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(failed.toString()).put("error", "DJOW_CONTEXT_CAPTURE_STOPPED").toString()));
        JSONObject unlisted = new JSONObject(failed.toString()).put("error", "DJOW_CONTEXT_CAPTURE_TIMEOUT");
        unlisted.getJSONObject("details").put("reason", "DJOW_CONTEXT_CAPTURE_TIMEOUT");
        assertNull(GalnerioSensoryWebBoundary.parseEvent(unlisted.toString()));
        JSONObject raw = new JSONObject(failed.toString());
        raw.getJSONObject("details").put("raw_image_stored", true);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(raw.toString()));
        // a capture failure reports the capability as available or platform_restricted only
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(failed.toString()).put("capability", cap("djow_context_capture", "unknown")).toString()));

        JSONObject captured = event("ok", "context_captured", "run:djow/context/capture/start",
                new JSONObject().put("content_sha256", "ab".repeat(32)).put("width", 1080).put("height", 2400)
                        .put("average_luminance", 12.5).put("captured_at", TS).put("raw_image_stored", false)
                        .put("raw_image_accessible", false),
                cap("djow_context_capture", "available"), null);
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(captured.toString()));
        JSONObject later = new JSONObject(captured.toString());
        later.getJSONObject("details").put("captured_at", TS + 1);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(later.toString()));
        JSONObject upper = new JSONObject(captured.toString());
        upper.getJSONObject("details").put("content_sha256", "AB".repeat(32));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(upper.toString()));
        // captured must report the capture slot free; a permission request must report it taken
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(captured.toString()).put("snapshot", snapshot(true)).toString()));
        JSONObject requested = event("pending", "context_capture_permission_requested", "run:djow/context/capture/start",
                new JSONObject().put("mode", "one_shot").put("raw_image_stored", false).put("raw_image_accessible", false),
                cap("djow_context_capture", "available"), null);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(requested.toString()));
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(requested.put("snapshot", snapshot(true)).toString()));
    }

    @Test
    public void anOverlayActionEventMustMirrorItsSinapseEvent() throws Exception {
        JSONObject sinapse = new JSONObject().put("event_id", "req-1").put("id", "req-1").put("ts", TS).put("section", "si")
                .put("action", "tap").put("phase", "single").put("source", "touch").put("confidence", 1.0)
                .put("raw_stored", false).put("gesture", "swipe").put("action_id", "djow_si").put("swipe_direction", "left");
        JSONObject selected = event("ok", "action_selected", "put:sinapse/event",
                new JSONObject().put("event_id", "req-1").put("section", "si").put("gesture", "swipe").put("queued", true)
                        .put("raw_stored", false).put("swipe_direction", "left").put("sinapse_event", sinapse),
                cap("djow_overlay", "available"), null);
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(selected.toString()));
        // a swipe's direction must match its section (left is si)
        JSONObject wrongWay = new JSONObject(selected.toString());
        wrongWay.getJSONObject("details").put("swipe_direction", "right");
        wrongWay.getJSONObject("details").getJSONObject("sinapse_event").put("swipe_direction", "right");
        assertNull(GalnerioSensoryWebBoundary.parseEvent(wrongWay.toString()));
        // the nested event's ts is the envelope's timestamp, its id the request id
        JSONObject otherTs = new JSONObject(selected.toString());
        otherTs.getJSONObject("details").getJSONObject("sinapse_event").put("ts", TS - 1);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(otherTs.toString()));
        assertNull(GalnerioSensoryWebBoundary.parseEvent(new JSONObject(selected.toString()).put("request_id", "req-2").toString()));
        // queued says which of the two events it is
        JSONObject notQueued = new JSONObject(selected.toString());
        notQueued.getJSONObject("details").put("queued", false);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(notQueued.toString()));
        // summon: each mode once, and a summon source from the summon set only
        JSONObject starting = event("pending", "summon_starting", "run:djow/summon/start",
                new JSONObject().put("modes", new JSONArray().put("shake").put("shake")), cap("djow_sensor_summon", "available"), null);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(starting.toString()));
        JSONObject summoned = event("ok", "summoned", "run:djow/summon/start",
                new JSONObject().put("event_id", "summon_1").put("section", "ga").put("action", "tap")
                        .put("source", "nfc.tag").put("confidence", 0.5).put("raw_stored", false),
                cap("djow_sensor_summon", "available"), null);
        assertNull(GalnerioSensoryWebBoundary.parseEvent(summoned.toString()));
        summoned.getJSONObject("details").put("source", "accelerometer.motion");
        assertNotNull(GalnerioSensoryWebBoundary.parseEvent(summoned.toString()));
    }

    @Test
    public void sentinelEventsAreTranslatedWithFixedMessagesOrDropped() throws Exception {
        JSONObject detected = GalnerioSensoryWebBoundary.translateSentinelEvent(new JSONObject()
                .put("status", "detected").put("source", "audio.sound").put("section", "si").put("action", "tap")
                .put("confidence", 1).put("event_id", "e1").put("command", "#always-armed").put("request_id", "r1")
                .put("detected_at", 5).put("error", "not a code").put("raw_audio", "x").toString());
        assertEquals("sentinel.detected", detected.getString("type"));
        assertEquals("Sinapse SI detectada por audio.sound.", detected.getString("message"));
        assertEquals("SENSORY_EVENT_FAILED", detected.getString("error"));
        assertEquals(false, detected.has("raw_audio"));
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent(new JSONObject(detected.toString())
                .put("status", "detected").put("section", "xx").toString()));
        JSONObject started = GalnerioSensoryWebBoundary.translateSentinelEvent(new JSONObject()
                .put("type", "sentinel.service.anything").put("status", "started").put("event_id", "e2")
                .put("command", "run:diagnostics/sentinel/start").put("request_id", "r2").put("detected_at", 6)
                .put("active_targets", new JSONArray().put("camera").put("camera").put("laser")).toString());
        assertEquals("sentinel.service.started", started.getString("type"));
        assertEquals(new JSONArray().put("camera").toString(), started.getJSONArray("active_targets").toString());
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent(new JSONObject()
                .put("status", "timeout").put("event_id", "e3").put("command", "run:other").put("request_id", "r3")
                .put("detected_at", 7).toString()));
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent("not json"));
    }
}
