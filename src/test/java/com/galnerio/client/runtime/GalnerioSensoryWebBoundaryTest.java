/*
 * Checks the djow event contract with plain JUnit and org.json. Each test builds a JSON envelope
 * and passes it to parseEvent, where a non-null result means the contract accepted it. The helpers
 * fill a base envelope with a fixed request id, a fixed timestamp and a registry snapshot. with()
 * deep-copies an event before changing one path, so each assertion tests a single mismatch against
 * an event known to pass. The tests cover createEvent, the envelope rules, context capture,
 * overlay actions and summons. They also cover translateSentinelEvent, which maps sensor events to
 * fixed page messages or drops them.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The djow event contract every reply and page event passes through (J10; plain JUnit: org.json only). */
public class GalnerioSensoryWebBoundaryTest {
    /**
     * The timestamp is fixed and nonzero because nested times such as captured_at and the sinapse
     * ts must equal it, and a timestamp of 0 is rejected.
     */
    private static final long TS = 1_700_000_000_000L;

    /** A registry snapshot as status(null) reports it (capabilities "unknown"). */
    private static JSONObject snapshot(boolean captureActive) throws Exception {
        // status(null) reports its capabilities as "unknown"; only context_capture_active is set
        // here, because the capture rules tie that flag to the kind of event.
        return GalnerioDjowRegistry.status(null).put("context_capture_active", captureActive);
    }

    private static JSONObject event(String status, String event, String command, JSONObject details,
            JSONObject capability, String error) throws Exception {
        // These eleven keys are the whole envelope. A null capability or error is stored as
        // JSONObject.NULL, so the key stays present; removing the error key outright is rejected.
        return new JSONObject().put("schema", "galnerio.djow.event").put("version", 1).put("status", status)
                .put("event", event).put("command", command).put("request_id", "req-1").put("timestamp", TS)
                .put("details", details).put("snapshot", snapshot(false))
                .put("capability", capability == null ? JSONObject.NULL : capability)
                .put("error", error == null ? JSONObject.NULL : error);
    }

    private static JSONObject cap(String name, String state) throws Exception {
        return new JSONObject().put("name", name).put("state", state);
    }

    private static JSONObject details(Object... keysAndValues) throws Exception {
        JSONObject details = new JSONObject();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) details.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return details;
    }

    private static boolean ok(JSONObject event) {
        // parseEvent takes text, so the event is serialized first, and any non-null result counts
        // as accepted.
        return GalnerioSensoryWebBoundary.parseEvent(event.toString()) != null;
    }

    /** A copy of event with value at path (keys separated by '/'; a null value removes the key). */
    private static JSONObject with(JSONObject event, String path, Object value) throws Exception {
        // Copying through toString leaves the source untouched, so one base event can seed many
        // mutations, and nested with() calls combine two changes.
        JSONObject copy = new JSONObject(event.toString());
        JSONObject at = copy;
        String[] keys = path.split("/");
        // Every key but the last must name an existing object. For example,
        // "details/sinapse_event/ts" walks into details, then sinapse_event, and sets ts there. A
        // missing step throws JSONException.
        for (int i = 0; i < keys.length - 1; i++) at = at.getJSONObject(keys[i]);
        if (value == null) at.remove(keys[keys.length - 1]);
        else at.put(keys[keys.length - 1], value);
        return copy;
    }

    @Test
    public void createEventReturnsOnlyWhatTheContractAcceptsAndThrowsOtherwise() throws Exception {
        JSONObject built = GalnerioSensoryWebBoundary.createEvent("ok", "status_snapshot", "get:djow/status", "req-1",
                TS, snapshot(false), new JSONObject(), null, null);
        // Joining four values checks them in one assertion: the schema, version 1, a NULL
        // capability printed as "null", and exactly 11 keys.
        assertEquals("galnerio.djow.event 1 null 11", built.getString("schema") + " " + built.getInt("version") + " "
                + built.get("capability") + " " + built.length());
        try {
            GalnerioSensoryWebBoundary.createEvent("ok", "status_snapshot", "get:djow/status", "req-1",
                    TS, snapshot(false), new JSONObject(), null, "SOME_ERROR");
            fail("an ok event with an error code was built");
        } catch (IllegalArgumentException expected) {
            // A broken rule surfaces as this one fixed message, whatever the rule was.
            assertEquals("DJOW_EVENT_CONTRACT_INVALID", expected.getMessage());
        }
    }

    @Test
    public void theEnvelopeRulesRejectEveryMismatch() throws Exception {
        JSONObject shown = event("ok", "shown", "run:djow/show", new JSONObject(), cap("djow_overlay", "available"), null);
        assertTrue(ok(shown));
        // Each assertion changes one field of the accepted "shown" event, and the trailing note
        // names the rule it breaks.
        assertFalse(ok(with(shown, "extra", 1)));                      // exact envelope keys
        assertFalse(ok(with(shown, "error", null)));
        assertFalse(ok(with(shown, "status", "pending")));             // status <-> event
        assertFalse(ok(with(shown, "command", "run:djow/hide")));      // event <-> command
        assertFalse(ok(with(shown, "details/x", 1)));                  // empty details for "shown"
        assertFalse(ok(with(shown, "timestamp", 0)));
        assertFalse(ok(with(shown, "version", "1")));
        assertFalse(ok(with(shown, "error", "OOPS_CODE")));            // ok carries no error
        assertFalse(ok(with(shown, "snapshot/gesture_map/swipe_left", "ga")));
        // A capability from another family is rejected even though its state matches the status.
        assertFalse(ok(with(shown, "capability", cap("djow_sensor_summon", "available"))));
        JSONObject failed = event("error", "overlay_failed", "run:djow/show", new JSONObject(), cap("djow_overlay", "available"), "DJOW_OVERLAY_FAILED");
        assertTrue(ok(failed));
        assertFalse(ok(with(failed, "error", JSONObject.NULL)));       // errors need a well-formed code
        assertFalse(ok(with(failed, "error", "bad code")));
        // the capability state agrees with the status; snapshots and rejections carry none
        JSONObject permission = event("permission_required", "overlay_permission_required", "run:djow/show",
                details("permission", "android.permission.SYSTEM_ALERT_WINDOW", "settings_action", "android.settings.action.MANAGE_OVERLAY_PERMISSION"),
                cap("djow_overlay", "permission_required"), "OVERLAY_PERMISSION_REQUIRED");
        assertTrue(ok(permission));
        // The permission_required status demands a capability in the same permission_required
        // state.
        assertFalse(ok(with(permission, "capability/state", "available")));
        JSONObject status = event("ok", "status_snapshot", "get:djow/status", new JSONObject(), null, null);
        assertTrue(ok(status));
        assertFalse(ok(with(status, "capability", cap("djow_overlay", "available"))));
        // a rejection may echo an unknown djow command, but not a foreign one
        JSONObject rejected = event("error", "command_rejected", "run:djow/unknown", new JSONObject(), null, "UNSUPPORTED_DJOW_COMMAND");
        assertTrue(ok(rejected));
        assertFalse(ok(with(rejected, "command", "run:other/x")));
    }

    @Test
    public void contextCaptureEventsKeepTheirReasonAndCaptureStateRules() throws Exception {
        JSONObject failed = event("error", "context_capture_failed", "run:djow/context/capture/start",
                details("reason", "DJOW_CONTEXT_CAPTURE_BUSY", "raw_image_stored", false, "raw_image_accessible", false),
                cap("djow_context_capture", "available"), "DJOW_CONTEXT_CAPTURE_BUSY");
        assertTrue(ok(failed));
        // The reason must equal the error code. Changing both to the timeout code together is
        // still rejected, so matching the two is not sufficient by itself.
        assertFalse(ok(with(failed, "error", "DJOW_CONTEXT_CAPTURE_STOPPED")));   // reason equals error
        assertFalse(ok(with(with(failed, "error", "DJOW_CONTEXT_CAPTURE_TIMEOUT"), "details/reason", "DJOW_CONTEXT_CAPTURE_TIMEOUT")));
        assertFalse(ok(with(failed, "details/raw_image_stored", true)));
        assertFalse(ok(with(failed, "capability/state", "unknown")));
        // content_sha256 is 64 lowercase hex characters ("ab" repeated 32 times); the same value
        // in uppercase is rejected.
        JSONObject captured = event("ok", "context_captured", "run:djow/context/capture/start",
                details("content_sha256", "ab".repeat(32), "width", 1080, "height", 2400, "average_luminance", 12.5,
                        "captured_at", TS, "raw_image_stored", false, "raw_image_accessible", false),
                cap("djow_context_capture", "available"), null);
        assertTrue(ok(captured));
        // captured_at must equal the envelope timestamp, and one millisecond off fails.
        assertFalse(ok(with(captured, "details/captured_at", TS + 1)));
        assertFalse(ok(with(captured, "details/content_sha256", "AB".repeat(32))));
        // captured reports the capture slot free; a permission request reports it taken
        assertFalse(ok(with(captured, "snapshot", snapshot(true))));
        JSONObject requested = event("pending", "context_capture_permission_requested", "run:djow/context/capture/start",
                details("mode", "one_shot", "raw_image_stored", false, "raw_image_accessible", false),
                cap("djow_context_capture", "available"), null);
        // The pending permission request is rejected while the capture slot is reported free and
        // accepted once it is taken, the reverse of context_captured.
        assertFalse(ok(requested));
        assertTrue(ok(with(requested, "snapshot", snapshot(true))));
    }

    @Test
    public void anOverlayActionEventMustMirrorItsSinapseEvent() throws Exception {
        // The mirrored sinapse event repeats the envelope: event_id and id equal request_id
        // "req-1", ts equals TS, and section si matches the left swipe.
        JSONObject sinapse = details("event_id", "req-1", "id", "req-1", "ts", TS, "section", "si", "action", "tap",
                "phase", "single", "source", "touch", "confidence", 1.0, "raw_stored", false, "gesture", "swipe",
                "action_id", "djow_si", "swipe_direction", "left");
        JSONObject selected = event("ok", "action_selected", "put:sinapse/event",
                details("event_id", "req-1", "section", "si", "gesture", "swipe", "queued", true, "raw_stored", false,
                        "swipe_direction", "left", "sinapse_event", sinapse),
                cap("djow_overlay", "available"), null);
        assertTrue(ok(selected));
        // a swipe's direction must match its section (left is si)
        assertFalse(ok(with(with(selected, "details/swipe_direction", "right"), "details/sinapse_event/swipe_direction", "right")));
        assertFalse(ok(with(selected, "details/sinapse_event/ts", TS - 1)));   // ts is the envelope's
        assertFalse(ok(with(selected, "request_id", "req-2")));                // event id is the request id
        assertFalse(ok(with(selected, "details/queued", false)));
        // summon: each mode once, and a summon source from the summon set only
        assertFalse(ok(event("pending", "summon_starting", "run:djow/summon/start",
                details("modes", new JSONArray().put("shake").put("shake")), cap("djow_sensor_summon", "available"), null)));
        JSONObject summoned = event("ok", "summoned", "run:djow/summon/start", details("event_id", "summon_1", "section", "ga",
                "action", "tap", "source", "accelerometer.motion", "confidence", 0.5, "raw_stored", false),
                cap("djow_sensor_summon", "available"), null);
        assertTrue(ok(summoned));
        assertFalse(ok(with(summoned, "details/source", "nfc.tag")));
    }

    @Test
    public void sentinelEventsAreTranslatedWithFixedMessagesOrDropped() throws Exception {
        // The raw event carries a malformed error and an extra raw_audio key, which translation
        // must not pass through.
        JSONObject raw = details("status", "detected", "source", "audio.sound", "section", "si", "action", "tap",
                "confidence", 1, "event_id", "e1", "command", "#always-armed", "request_id", "r1", "detected_at", 5,
                "error", "not a code", "raw_audio", "x");
        JSONObject detected = GalnerioSensoryWebBoundary.translateSentinelEvent(raw.toString());
        // Translation builds a fixed message from section and source, replaces the malformed error
        // with SENSORY_EVENT_FAILED, and drops raw_audio.
        assertEquals("sentinel.detected|Sinapse SI detectada por audio.sound.|SENSORY_EVENT_FAILED|false", detected.getString("type")
                + "|" + detected.getString("message") + "|" + detected.getString("error") + "|" + detected.has("raw_audio"));
        // An unknown section drops the whole event rather than translating it.
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent(with(raw, "section", "xx").toString()));
        JSONObject started = GalnerioSensoryWebBoundary.translateSentinelEvent(details("type", "sentinel.service.anything",
                "status", "started", "event_id", "e2", "command", "run:diagnostics/sentinel/start", "request_id", "r2",
                "detected_at", 6, "active_targets", new JSONArray().put("camera").put("camera").put("laser")).toString());
        // The type is rebuilt from the status, not taken from the given type. In active_targets,
        // both the repeated "camera" and "laser" are removed, leaving only ["camera"].
        assertEquals("sentinel.service.started [\"camera\"]", started.getString("type") + " " + started.getJSONArray("active_targets"));
        // A timeout whose command is outside the expected set is dropped.
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent(details("status", "timeout", "event_id", "e3",
                "command", "run:other", "request_id", "r3", "detected_at", 7).toString()));
        // Unparseable text yields null instead of an exception.
        assertNull(GalnerioSensoryWebBoundary.translateSentinelEvent("not json"));
    }
}
