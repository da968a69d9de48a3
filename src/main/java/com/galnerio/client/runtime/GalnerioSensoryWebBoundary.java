/*
 * Checks JSON event envelopes for the djow overlay against a fixed contract, and turns raw
 * sentinel sensor reports into detail objects. `createEvent` serializes its arguments and runs the
 * text through `parseEvent`. `parseEvent` checks the exact key sets, the status-to-event pairing,
 * the command-to-event pairing, the snapshot, the per-event details, the capability and the error.
 * It then returns a newly built copy, or null on the first failed check. `translateSentinelEvent`
 * chooses one of three output shapes from the raw type and status and fills the shared fields
 * through `buildSentinelBase`. The small `read*` helpers return a typed value or null, so a
 * missing key and a wrong type are rejected the same way.
 */
package com.galnerio.client.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the shared data are final constant collections, so no instance or
 * call order has to be set up.
 */
public final class GalnerioSensoryWebBoundary {
    /**
     * Upper bound, in UTF-16 chars, on the envelope text `parseEvent` will try to parse; longer
     * text is rejected before any JSON work.
     */
    private static final int MAX_EVENT_LENGTH = 65536;
    /**
     * Kotlin `Regex.matches` must match the whole input. This pattern admits 1 to 160 chars whose
     * first char is a letter or digit, so "req-1" passes and "-req" or "" fails.
     */
    public static final Regex IDENTIFIER_PATTERN = new Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$");
    /**
     * Error codes are 3 to 64 chars: an uppercase letter, then uppercase letters, digits or
     * underscores. "DJOW_CONTEXT_CAPTURE_BUSY" passes and "Err" fails.
     */
    public static final Regex ERROR_CODE_PATTERN = new Regex("^[A-Z][A-Z0-9_]{2,63}$");
    /**
     * Accepts exactly 64 lowercase hex digits; uppercase hex is rejected.
     */
    public static final Regex SHA256_PATTERN = new Regex("^[a-f0-9]{64}$");
    /**
     * Fallback accepted by `parseEvent` for commands outside `DJOW_COMMANDS`, such as
     * "run:djow/foo". The later per-event switch limits most events to specific listed commands,
     * so pattern-only commands survive only with command_rejected or command_failed.
     */
    public static final Regex COMMAND_PATTERN = new Regex("^(?:get|put|run):djow/[a-z0-9][a-z0-9:/_-]*$");
    /**
     * Checked before the set and pattern lookups, so an over-long command fails even if it would
     * match the pattern.
     */
    private static final int MAX_COMMAND_LENGTH = 160;
    /**
     * Upper limit for width and height in context_captured details; both must also be at least 1.
     */
    private static final long MAX_IMAGE_DIMENSION = 16_384;
    /**
     * Known commands. "put:sinapse/event" does not match `COMMAND_PATTERN`, so it is accepted only
     * through membership in this set.
     */
    public static final Set<String> DJOW_COMMANDS = SetsKt.setOf(
            "get:djow/status",
            "run:djow/show",
            "run:djow/hide",
            "run:djow/toggle",
            "run:djow/theme",
            "put:djow/actions",
            "put:djow/context",
            "run:djow/context/capture/start",
            "run:djow/context/capture/stop",
            "run:djow/summon/start",
            "run:djow/summon/stop",
            "put:sinapse/event"
    );
    /**
     * The only command values `buildSentinelBase` accepts; any other command, including a missing
     * one read as "", makes it return null.
     */
    public static final Set<String> SENTINEL_COMMANDS = SetsKt.setOf(
            "#always-armed",
            "run:diagnostics/sentinel/start",
            "run:diagnostics/sentinel/stop"
    );
    /**
     * Allowed entries for the sentinel target lists; `filterSensorNames` drops anything else.
     */
    public static final Set<String> SENSOR_NAMES = SetsKt.setOf(
            "gyro",
            "accelerometer",
            "rotation_vector",
            "significant_motion",
            "microphone",
            "camera",
            "nfc"
    );
    /**
     * Sources that let a raw sentinel report with status "detected" be translated; `summoned`
     * details accept only four of these.
     */
    public static final Set<String> SENSOR_SOURCES = SetsKt.setOf(
            "gyro.rotation",
            "accelerometer.motion",
            "rotation.vector",
            "significant.motion",
            "audio.sound",
            "camera.motion",
            "nfc.tag"
    );
    /**
     * Section codes used by action, summon and sentinel details, and as the values of
     * `SWIPE_GESTURE_MAP`.
     */
    public static final Set<String> SECTIONS = SetsKt.setOf(
            "si",
            "ps",
            "ga",
            "om"
    );
    /**
     * Allowed action values for summoned details and sentinel detections.
     */
    public static final Set<String> GESTURE_ACTIONS = SetsKt.setOf(
            "tap",
            "hold",
            "press"
    );
    /**
     * Allowed entries in summon "modes". Its size (3) is also the largest modes array accepted.
     */
    public static final Set<String> TRIGGER_MODES = SetsKt.setOf("shake", "rotation", "microphone");
    /**
     * Commands an overlay_transition_pending or overlay_failed event may carry. For
     * overlay_transition_pending, the details check further narrows this to show, hide and toggle.
     */
    public static final Set<String> DJOW_OVERLAY_COMMANDS = SetsKt.setOf(
            "run:djow/show",
            "run:djow/hide",
            "run:djow/toggle",
            "run:djow/theme",
            "put:djow/actions",
            "put:djow/context"
    );
    /**
     * A snapshot's gesture_map must equal this map key for key. Swipe details in action events
     * follow the same direction-to-section pairing, for example left with "si".
     */
    public static final Map<String, String> SWIPE_GESTURE_MAP = MapsKt.mapOf(
            new Pair<>("swipe_left", "si"),
            new Pair<>("swipe_right", "ga"),
            new Pair<>("swipe_up", "ps"),
            new Pair<>("swipe_down", "om")
    );
    /**
     * An envelope must have exactly these 11 keys. Extra or missing keys make `parseEvent` return
     * null; null values must be present as JSON null.
     */
    public static final Set<String> DJOW_EVENT_ENVELOPE_KEYS = SetsKt.setOf(
            "schema", "version", "status", "event", "command", "request_id", "timestamp", "details", "snapshot",
            "capability", "error"
    );
    /**
     * Exact key set for the envelope's snapshot object.
     */
    public static final Set<String> SNAPSHOT_KEYS = SetsKt.setOf(
            "visible", "theme", "summon_active", "context_capture_active", "gesture_map", "capabilities"
    );
    /**
     * Keys required in the snapshot capabilities object, and the allowed names for the envelope
     * capability.
     */
    public static final Set<String> CAPABILITY_NAMES = SetsKt.setOf(
            "djow_overlay",
            "djow_context_capture",
            "djow_sensor_summon",
            "djow_visual_engine"
    );
    /**
     * Allowed capability state strings, both in the snapshot and in the envelope capability.
     */
    public static final Set<String> CAPABILITY_STATES = SetsKt.setOf(
            "available",
            "unavailable",
            "permission_required",
            "disabled_by_policy",
            "platform_restricted",
            "unknown"
    );
    /**
     * Reasons accepted in context_capture_failed details; the envelope error must then equal the
     * same reason.
     */
    public static final Set<String> CONTEXT_CAPTURE_ERRORS = SetsKt.setOf(
            "DJOW_CONTEXT_CAPTURE_PLATFORM_RESTRICTED",
            "DJOW_CONTEXT_CAPTURE_PERMISSION_REQUEST_FAILED",
            "DJOW_CONTEXT_CAPTURE_BUSY",
            "DJOW_CONTEXT_CAPTURE_PERMISSION_DENIED",
            "DJOW_CONTEXT_CAPTURE_PERMISSION_RESULT_MISSING",
            "DJOW_CONTEXT_CAPTURE_SERVICE_START_FAILED",
            "DJOW_CONTEXT_CAPTURE_PERMISSION_TIMED_OUT",
            "DJOW_CONTEXT_CAPTURE_TIMED_OUT",
            "DJOW_CONTEXT_CAPTURE_ACTIVITY_DESTROYED",
            "DJOW_CONTEXT_CAPTURE_STOPPED",
            "DJOW_CONTEXT_CAPTURE_FAILED",
            "DJOW_CONTEXT_CAPTURE_PROJECTION_STOPPED",
            "DJOW_CONTEXT_CAPTURE_FRAME_INVALID",
            "DJOW_CONTEXT_CAPTURE_CLEANUP_FAILED",
            "DJOW_CONTEXT_CAPTURE_SERVICE_DESTROYED"
    );
    /**
     * Maps each status to the event names allowed with it. Each event name appears under one
     * status only, so an event name also fixes its status. For example, "shown" is valid only with
     * "ok".
     */
    public static final Map<String, Set<String>> EVENTS_BY_STATUS = MapsKt.mapOf(
            new Pair<>(
                    "ok",
                    SetsKt.setOf(
                            "status_snapshot",
                            "shown",
                            "hidden",
                            "updated",
                            "context_captured",
                            "context_capture_stopped",
                            "summon_started",
                            "summon_stopped",
                            "summoned",
                            "action_selected"
                    )
            ),
            new Pair<>(
                    "pending",
                    SetsKt.setOf(
                            "overlay_transition_pending",
                            "theme_update_pending",
                            "actions_update_pending",
                            "context_update_pending",
                            "context_capture_permission_requested",
                            "summon_starting",
                            "summon_stop_pending"
                    )
            ),
            new Pair<>(
                    "permission_required",
                    SetsKt.setOf("overlay_permission_required", "microphone_permission_required")
            ),
            new Pair<>(
                    "unavailable",
                    SetsKt.setOf("context_capture_unavailable", "summon_unavailable")
            ),
            new Pair<>(
                    "error",
                    SetsKt.setOf(
                            "command_rejected",
                            "command_failed",
                            "overlay_failed",
                            "context_capture_failed",
                            "summon_start_rejected",
                            "summon_stop_failed",
                            "summon_start_failed",
                            "summon_failed",
                            "action_enqueue_failed"
                    )
            )
    );

    /**
     * Builds an envelope from the arguments and validates it with `parseEvent`, returning the
     * normalized copy or throwing `IllegalArgumentException` with "DJOW_EVENT_CONTRACT_INVALID"
     * when any contract rule fails. Round-tripping through text means `details` and `snapshot` are
     * checked exactly as a received event would be. With org.json, putting a null snapshot removes
     * the key, so the envelope then fails the exact-key check.
     */
    @NonNull
    public static JSONObject createEvent(
            @NonNull String status,
            @NonNull String event,
            @NonNull String command,
            @NonNull String requestId,
            long timestamp,
            JSONObject snapshot,
            @NonNull JSONObject details,
            JSONObject capability,
            String error
    ) {
        try {
            // Null capability and error are stored as JSON null rather than omitted, because the
            // envelope check needs all 11 keys present.
            String json = new JSONObject()
                    .put("schema", "galnerio.djow.event")
                    .put("version", 1)
                    .put("status", status)
                    .put("event", event)
                    .put("command", command)
                    .put("request_id", requestId)
                    .put("timestamp", timestamp)
                    .put("details", details)
                    .put("snapshot", snapshot)
                    .put("capability", capability == null ? JSONObject.NULL : capability)
                    .put("error", error == null ? JSONObject.NULL : error)
                    .toString();
            // Parsing the serialized text, not the object just built, also normalizes numbers and
            // nested objects the same way they would arrive from outside.
            JSONObject parsed = parseEvent(json);
            if (parsed == null) throw new IllegalArgumentException("DJOW_EVENT_CONTRACT_INVALID");
            return parsed;
        } catch (JSONException e) {
            // The checked `JSONException` is rethrown as is, without wrapping, while the method
            // declares no checked exception.
            throw sneakyThrow(e);
        }
    }


    /**
     * Returns a rebuilt envelope holding only checked values, or null. The checks run in this
     * order: text size and JSON syntax, exact keys, schema and version, status/event pairing,
     * command, command/event pairing, request id and timestamp, snapshot, details per event,
     * capability, error, and then the cross-field rules. A `JSONException` thrown while building
     * the result is rethrown unchecked.
     */
    @Nullable
    public static JSONObject parseEvent(@NonNull String candidate) {
        try {
            // Empty text and text over 65536 chars return null before parsing.
            if (candidate.isEmpty() || candidate.length() > MAX_EVENT_LENGTH) return null;
            JSONObject event;
            try {
                // Any parse failure, not only `JSONException`, maps to null, so callers get no
                // exception for malformed text.
                event = new JSONObject(candidate);
            } catch (Throwable e) {
                return null;
            }
            // Gathers the top-level key names so they can be compared to the envelope key set as a
            // set, without regard to order.
            Set<String> keys = new LinkedHashSet<>();
            Iterator<String> names = event.keys();
            while (names.hasNext()) keys.add(names.next());
            if (!keys.equals(DJOW_EVENT_ENVELOPE_KEYS)) return null;
            // `readLong` accepts any integral non-negative number, so a version sent as 1.0 also
            // passes the check below and is written back as 1.
            Long version = readLong("version", event);
            String status = event.opt("status") instanceof String ? event.optString("status") : null;
            String eventType = event.opt("event") instanceof String ? event.optString("event") : null;
            // The event name must be listed under the given status in `EVENTS_BY_STATUS`. For
            // example, status "ok" with event "command_failed" is rejected.
            if (!"galnerio.djow.event".equals(event.opt("schema")) || (version == null || version != 1L)
                    || status == null || eventType == null || !EVENTS_BY_STATUS.containsKey(status)
                    || !EVENTS_BY_STATUS.get(status).contains(eventType)) {
                return null;
            }
            String command = event.opt("command") instanceof String ? event.optString("command") : null;
            // A command is accepted if it is listed or matches the pattern, as long as it has at
            // most 160 chars. The switch that follows narrows this per event.
            if (command == null || command.length() > MAX_COMMAND_LENGTH
                    || (!DJOW_COMMANDS.contains(command) && !COMMAND_PATTERN.matches(command))) return null;
            // Pairs each event name with the commands that may produce it. For example, "hidden"
            // needs run:djow/hide or run:djow/toggle. Event names not listed here fall to false.
            boolean validOperation = switch (eventType) {
                case "status_snapshot" -> "get:djow/status".equals(command);
                case "overlay_transition_pending", "overlay_failed" -> DJOW_OVERLAY_COMMANDS.contains(command);
                case "theme_update_pending" -> "run:djow/theme".equals(command);
                case "actions_update_pending" -> "put:djow/actions".equals(command);
                case "context_update_pending" -> "put:djow/context".equals(command);
                case "context_capture_permission_requested" -> "run:djow/context/capture/start".equals(command);
                case "context_captured" -> "run:djow/context/capture/start".equals(command);
                case "context_capture_stopped" -> "run:djow/context/capture/stop".equals(command);
                case "context_capture_failed" -> "run:djow/context/capture/start".equals(command);
                case "context_capture_unavailable" -> SetsKt.setOf(
                        "run:djow/context/capture/start",
                        "run:djow/context/capture/stop"
                ).contains(command);
                case "summon_starting", "summon_started" -> "run:djow/summon/start".equals(command);
                case "summon_stop_pending", "summon_stop_failed" -> "run:djow/summon/stop".equals(command);
                case "summon_stopped" -> "run:djow/summon/stop".equals(command);
                case "summoned" -> "run:djow/summon/start".equals(command);
                case "shown" -> SetsKt.setOf("run:djow/show", "run:djow/toggle").contains(command);
                case "hidden" -> SetsKt.setOf("run:djow/hide", "run:djow/toggle").contains(command);
                case "updated" -> SetsKt.setOf("run:djow/theme", "put:djow/actions", "put:djow/context").contains(command);
                case "overlay_permission_required" -> SetsKt.setOf("run:djow/show", "run:djow/toggle").contains(command);
                case "microphone_permission_required", "summon_unavailable",
                     "summon_start_failed", "summon_failed", "summon_start_rejected" -> "run:djow/summon/start".equals(command);
                case "action_selected", "action_enqueue_failed" -> "put:sinapse/event".equals(command);
                // The two generic error events accept any command that passed the length, set and
                // pattern check above.
                case "command_rejected", "command_failed" -> true;
                default -> false;
            };
            if (!validOperation) return null;
            // The request id must match `IDENTIFIER_PATTERN`, and the timestamp must be an
            // integral number greater than 0.
            String requestId = readIdentifier("request_id", event);
            Long timestamp = readPositiveLong("timestamp", event);
            JSONObject details = event.optJSONObject("details");
            // Details must be a JSON object at this point. Its allowed contents are checked per
            // event further down.
            if (requestId == null || timestamp == null || details == null) return null;

            JSONObject validatedDetails = null;
            JSONObject snapshot = event.optJSONObject("snapshot");
            JSONObject validatedSnapshot = null;
            // The snapshot must be an object with exactly the six snapshot keys, whatever the
            // event.
            if (snapshot == null || !hasExactKeys(snapshot, SNAPSHOT_KEYS)) return null;
            // Booleans must be real JSON booleans: a string "true" reads as null and causes
            // rejection.
            Boolean visible = readBoolean("visible", snapshot);
            String theme = snapshot.opt("theme") instanceof String ? snapshot.optString("theme") : null;
            Boolean summonActive = readBoolean("summon_active", snapshot);
            Boolean contextCaptureActive = readBoolean("context_capture_active", snapshot);
            JSONObject gestureMap = snapshot.optJSONObject("gesture_map");
            JSONObject capabilities = snapshot.optJSONObject("capabilities");
            // The theme must be one of four fixed names; the same list is used for
            // theme_update_pending details.
            if (visible == null || theme == null || !SetsKt.setOf("ink", "fire", "water", "earth").contains(theme)) return null;
            if (summonActive == null || contextCaptureActive == null) return null;
            // gesture_map must have exactly the four swipe keys, and the loop below requires each
            // value to match `SWIPE_GESTURE_MAP`. So the map is fixed, not configurable.
            if (gestureMap == null || !hasExactKeys(gestureMap, SWIPE_GESTURE_MAP.keySet())) return null;
            for (Map.Entry<String, String> entry : SWIPE_GESTURE_MAP.entrySet()) {
                if (!entry.getValue().equals(gestureMap.opt(entry.getKey()))) return null;
            }
            // capabilities must list all four capability names, each with a known state string.
            if (capabilities == null || !hasExactKeys(capabilities, CAPABILITY_NAMES)) return null;
            for (String name : CAPABILITY_NAMES) {
                String state = capabilities.opt(name) instanceof String ? capabilities.optString(name) : null;
                if (state == null || !CAPABILITY_STATES.contains(state)) return null;
            }
            // Nested objects are copied by reparsing their text, so the returned snapshot shares
            // no objects with the input.
            validatedSnapshot = new JSONObject()
                    .put("visible", visible)
                    .put("theme", theme)
                    .put("summon_active", summonActive)
                    .put("context_capture_active", contextCaptureActive)
                    .put("gesture_map", new JSONObject(gestureMap.toString()))
                    .put("capabilities", new JSONObject(capabilities.toString()));

            // These events must carry empty details.
            if (SetsKt.setOf("status_snapshot", "actions_update_pending", "context_update_pending",
                    "summon_stop_pending", "shown", "hidden", "updated", "overlay_failed", "summon_start_rejected",
                    "command_rejected", "command_failed").contains(eventType)) {
                // Events in this group keep details only when the input details object has no
                // keys. Any key leaves `validatedDetails` null, which rejects the event.
                if (details.length() == 0) validatedDetails = new JSONObject();
            } else {
                // Each case sets `validatedDetails` only when every check passes. A `break` exits
                // the switch and leaves it null, which later rejects the whole event.
                switch (eventType) {
                    // Both action events share the base keys. action_selected also needs a nested
                    // sinapse_event, and swipe_direction is required only when the key is present.
                    case "action_selected", "action_enqueue_failed" -> {
                        Set<String> expectedKeys = new LinkedHashSet<>(SetsKt.setOf(
                                "event_id", "section", "gesture", "queued", "raw_stored"
                        ));
                        // Added to a mutable copy because `SetsKt.setOf` results are not meant to
                        // be changed.
                        if ("action_selected".equals(eventType)) expectedKeys.add("sinapse_event");
                        // Key presence decides whether swipe_direction joins the exact key set.
                        // Its value is checked below.
                        boolean hasDirection = details.has("swipe_direction");
                        if (hasDirection) expectedKeys.add("swipe_direction");
                        if (hasExactKeys(details, expectedKeys)) {
                            String eventId = readIdentifier("event_id", details);
                            String section = details.opt("section") instanceof String ? details.optString("section") : null;
                            String gesture = details.opt("gesture") instanceof String ? details.optString("gesture") : null;
                            Boolean queued = readBoolean("queued", details);
                            // The detail event_id must equal the envelope request_id. queued must
                            // be true for action_selected and false for action_enqueue_failed, and
                            // raw_stored must be false.
                            if (eventId != null && section != null && SECTIONS.contains(section)
                                    && gesture != null && SetsKt.setOf("tap", "swipe").contains(gesture)
                                    && queued != null && eventId.equals(requestId)
                                    && queued == "action_selected".equals(eventType)
                                    && Boolean.FALSE.equals(readBoolean("raw_stored", details))) {
                                String swipeDirection = null;
                                if (hasDirection) {
                                    swipeDirection = details.opt("swipe_direction") instanceof String
                                            ? details.optString("swipe_direction")
                                            : null;
                                    // A swipe_direction key with a non-string value rejects the
                                    // event.
                                    if (swipeDirection == null) break;
                                }
                                // A tap must have no direction. A swipe needs a direction matching
                                // its section: left with si, right with ga, up with ps, down with
                                // om. A swipe without swipe_direction leaves the direction null
                                // and fails.
                                boolean validSwipe = "tap".equals(gesture)
                                        ? swipeDirection == null
                                        : ("left".equals(swipeDirection) && "si".equals(section))
                                        || ("right".equals(swipeDirection) && "ga".equals(section))
                                        || ("up".equals(swipeDirection) && "ps".equals(section))
                                        || ("down".equals(swipeDirection) && "om".equals(section));
                                // Mismatched pairs such as gesture swipe, direction up, section si
                                // are rejected here.
                                if (!validSwipe) break;
                                JSONObject result = new JSONObject()
                                        .put("event_id", eventId)
                                        .put("section", section)
                                        .put("gesture", gesture)
                                        .put("queued", queued)
                                        .put("raw_stored", false);
                                // swipe_direction is written only when present, so the output has
                                // the same key set the input was checked against.
                                if (swipeDirection != null) result.put("swipe_direction", swipeDirection);
                                if ("action_selected".equals(eventType)) {
                                    // A missing or non-object sinapse_event rejects
                                    // action_selected.
                                    JSONObject normalized = details.optJSONObject("sinapse_event");
                                    if (normalized == null) break;
                                    // The nested event's key set also gains swipe_direction only
                                    // when the outer details carry one.
                                    Set<String> normalizedKeys = new LinkedHashSet<>(SetsKt.setOf(
                                            "event_id", "id", "ts", "section", "action", "phase", "source",
                                            "confidence", "raw_stored", "gesture", "action_id"
                                    ));
                                    // Here the nested key set depends on the outer direction, not
                                    // on what the nested object contains.
                                    if (swipeDirection != null) normalizedKeys.add("swipe_direction");
                                    JSONObject result2 = null;
                                    // The nested event must mirror the outer values: event_id and
                                    // id equal to the request id, ts equal to the envelope
                                    // timestamp, same section and gesture. It must also carry the
                                    // fixed values action "tap", phase "single", source "touch",
                                    // confidence exactly 1.0 and raw_stored false, including when
                                    // the gesture is a swipe.
                                    if (hasExactKeys(normalized, normalizedKeys)
                                            && eventId.equals(readIdentifier("event_id", normalized))
                                            && eventId.equals(readIdentifier("id", normalized))
                                            && timestamp.equals(readPositiveLong("ts", normalized))
                                            && section.equals(normalized.opt("section"))
                                            && gesture.equals(normalized.opt("gesture"))
                                            && "tap".equals(normalized.opt("action")) && "single".equals(normalized.opt("phase"))
                                            && "touch".equals(normalized.opt("source"))
                                            && Double.valueOf(1.0).equals(readConfidence(normalized))
                                            && Boolean.FALSE.equals(readBoolean("raw_stored", normalized))) {
                                        String actionId = readIdentifier("action_id", normalized);
                                        Object normalizedDirection = normalized.opt("swipe_direction");
                                        // `opt` returns null for an absent key, so with no outer
                                        // direction the nested object must also lack one;
                                        // otherwise both strings must be equal.
                                        if (actionId != null && Objects.equals(normalizedDirection, swipeDirection)) {
                                            result2 = new JSONObject()
                                                    .put("event_id", eventId)
                                                    .put("id", eventId)
                                                    .put("ts", timestamp)
                                                    .put("section", section)
                                                    .put("action", "tap")
                                                    .put("phase", "single")
                                                    .put("source", "touch")
                                                    .put("confidence", 1.0)
                                                    .put("raw_stored", false)
                                                    .put("gesture", gesture)
                                                    .put("action_id", actionId);
                                            if (swipeDirection != null) result2.put("swipe_direction", swipeDirection);
                                        }
                                    }
                                    // If any nested check failed, `result2` stays null and the
                                    // action_selected event is rejected.
                                    if (result2 == null) break;
                                    result.put("sinapse_event", result2);
                                }
                                validatedDetails = result;
                            }
                        }
                    }
                    case "overlay_permission_required" -> {
                        // Only the exact overlay permission and settings action strings are
                        // accepted, and they are written back as constants.
                        if (hasExactKeys(details, SetsKt.setOf("permission", "settings_action"))
                                && "android.permission.SYSTEM_ALERT_WINDOW".equals(details.opt("permission"))
                                && "android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(
                                details.opt("settings_action")
                        )) {
                            validatedDetails = new JSONObject()
                                    .put("permission", "android.permission.SYSTEM_ALERT_WINDOW")
                                    .put("settings_action", "android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        }
                    }
                    case "microphone_permission_required" -> {
                        // missing_permissions must be an array holding exactly one entry, the
                        // record-audio permission.
                        if (hasExactKeys(details, SetsKt.setOf("missing_permissions"))) {
                            JSONArray missing = details.optJSONArray("missing_permissions");
                            if (missing != null && missing.length() == 1
                                    && "android.permission.RECORD_AUDIO".equals(missing.opt(0))) {
                                validatedDetails = new JSONObject()
                                        .put("missing_permissions", new JSONArray().put("android.permission.RECORD_AUDIO"));
                            }
                        }
                    }
                    case "overlay_transition_pending" -> {
                        if (hasExactKeys(details, SetsKt.setOf("operation"))) {
                            String operation = details.opt("operation") instanceof String ? details.optString("operation") : null;
                            // The operation must name the same overlay action as the command. For
                            // example, operation "hide" needs "run:djow/hide". An operation with
                            // theme, actions or context commands has no entry in this map and is
                            // rejected.
                            String expectedCommand = operation == null ? null : MapsKt.mapOf(
                                    new Pair<>("show", "run:djow/show"),
                                    new Pair<>("hide", "run:djow/hide"),
                                    new Pair<>("toggle", "run:djow/toggle")
                            ).get(operation);
                            if (expectedCommand != null && command.equals(expectedCommand)) {
                                validatedDetails = new JSONObject().put("operation", operation);
                            }
                        }
                    }
                    case "theme_update_pending" -> {
                        if (hasExactKeys(details, SetsKt.setOf("theme"))) {
                            String pendingTheme = details.opt("theme") instanceof String ? details.optString("theme") : null;
                            // The pending theme uses the same four names as the snapshot. It is
                            // not compared with the snapshot's current theme.
                            if (pendingTheme != null && SetsKt.setOf("ink", "fire", "water", "earth").contains(pendingTheme)) {
                                validatedDetails = new JSONObject().put("theme", pendingTheme);
                            }
                        }
                    }
                    case "context_capture_permission_requested" -> {
                        // One-shot capture is the only mode accepted, and both raw image flags
                        // must be false booleans.
                        if (hasExactKeys(details, SetsKt.setOf("mode", "raw_image_stored", "raw_image_accessible"))
                                && "one_shot".equals(details.opt("mode"))
                                && Boolean.FALSE.equals(readBoolean("raw_image_stored", details))
                                && Boolean.FALSE.equals(readBoolean("raw_image_accessible", details))) {
                            validatedDetails = new JSONObject()
                                    .put("mode", "one_shot")
                                    .put("raw_image_stored", false)
                                    .put("raw_image_accessible", false);
                        }
                    }
                    case "context_captured" -> {
                        if (hasExactKeys(details, SetsKt.setOf(
                                "content_sha256", "width", "height", "average_luminance", "captured_at",
                                "raw_image_stored", "raw_image_accessible"
                        ))) {
                            // The hash must be a string of 64 lowercase hex digits.
                            String sha256 = details.opt("content_sha256") instanceof String
                                    ? details.optString("content_sha256")
                                    : null;
                            Long width = readPositiveLong("width", details);
                            Long height = readPositiveLong("height", details);
                            Object rawLuminance = details.opt("average_luminance");
                            // Luminance may be any finite JSON number, including a fraction such
                            // as 127.5.
                            Double luminance = rawLuminance instanceof Number ? ((Number) rawLuminance).doubleValue() : null;
                            if (luminance != null && !Double.isFinite(luminance)) luminance = null;
                            Long capturedAt = readPositiveLong("captured_at", details);
                            // Dimensions must be 1 to 16384, luminance 0 to 255, and captured_at
                            // positive and not later than the envelope timestamp. For example,
                            // width 1080, height 2400 and captured_at equal to the timestamp pass;
                            // a width of 20000 fails.
                            if (sha256 != null && SHA256_PATTERN.matches(sha256) && width != null && width <= MAX_IMAGE_DIMENSION
                                    && height != null && height <= MAX_IMAGE_DIMENSION && luminance != null
                                    && luminance >= 0.0 && luminance <= 255.0 && capturedAt != null && capturedAt <= timestamp
                                    && Boolean.FALSE.equals(readBoolean("raw_image_stored", details))
                                    && Boolean.FALSE.equals(readBoolean("raw_image_accessible", details))) {
                                validatedDetails = new JSONObject()
                                        .put("content_sha256", sha256)
                                        .put("width", width)
                                        .put("height", height)
                                        .put("average_luminance", luminance)
                                        .put("captured_at", capturedAt)
                                        .put("raw_image_stored", false)
                                        .put("raw_image_accessible", false);
                            }
                        }
                    }
                    case "context_capture_failed" -> {
                        if (hasExactKeys(details, SetsKt.setOf("reason", "raw_image_stored", "raw_image_accessible"))) {
                            String reason = details.opt("reason") instanceof String ? details.optString("reason") : null;
                            // The reason must be one of the listed capture errors and also match
                            // the error-code pattern; the final checks require the envelope error
                            // to equal it.
                            if (reason != null && CONTEXT_CAPTURE_ERRORS.contains(reason)
                                    && ERROR_CODE_PATTERN.matches(reason)
                                    && Boolean.FALSE.equals(readBoolean("raw_image_stored", details))
                                    && Boolean.FALSE.equals(readBoolean("raw_image_accessible", details))) {
                                validatedDetails = new JSONObject()
                                        .put("reason", reason)
                                        .put("raw_image_stored", false)
                                        .put("raw_image_accessible", false);
                            }
                        }
                    }
                    case "context_capture_stopped" -> {
                        if (hasExactKeys(details, SetsKt.setOf("was_active", "raw_image_stored", "raw_image_accessible"))) {
                            Boolean wasActive = readBoolean("was_active", details);
                            // was_active may be true or false, but the raw image flags must both
                            // be false.
                            if (wasActive != null && Boolean.FALSE.equals(readBoolean("raw_image_stored", details))
                                    && Boolean.FALSE.equals(readBoolean("raw_image_accessible", details))) {
                                validatedDetails = new JSONObject()
                                        .put("was_active", wasActive)
                                        .put("raw_image_stored", false)
                                        .put("raw_image_accessible", false);
                            }
                        }
                    }
                    case "context_capture_unavailable" -> {
                        // Only the fixed analyzer reason is accepted, with params_accepted,
                        // raw_image_stored and raw_image_accessible all false and a boolean
                        // was_active.
                        if (hasExactKeys(details, SetsKt.setOf(
                                "reason", "raw_image_stored", "raw_image_accessible", "params_accepted", "was_active"
                        )) && "semantic_context_analyzer_not_installed".equals(details.opt("reason"))
                                && Boolean.FALSE.equals(readBoolean("raw_image_stored", details))
                                && Boolean.FALSE.equals(readBoolean("raw_image_accessible", details))
                                && Boolean.FALSE.equals(readBoolean("params_accepted", details))) {
                            Boolean wasActive = readBoolean("was_active", details);
                            if (wasActive != null) {
                                validatedDetails = new JSONObject()
                                        .put("reason", "semantic_context_analyzer_not_installed")
                                        .put("raw_image_stored", false)
                                        .put("raw_image_accessible", false)
                                        .put("params_accepted", false)
                                        .put("was_active", wasActive);
                            }
                        }
                    }
                    case "summon_unavailable" -> {
                        if (hasExactKeys(details, SetsKt.setOf("mode"))) {
                            String mode = details.opt("mode") instanceof String ? details.optString("mode") : null;
                            // Only shake and rotation are accepted here; microphone, though a
                            // trigger mode, is not.
                            if (mode != null && SetsKt.setOf("shake", "rotation").contains(mode)) {
                                validatedDetails = new JSONObject().put("mode", mode);
                            }
                        }
                    }
                    case "summon_starting", "summon_started" -> {
                        boolean started = "summon_started".equals(eventType);
                        // summon_started requires raw_stored as well as modes; summon_starting
                        // allows modes only.
                        if (hasExactKeys(details, started
                                ? SetsKt.setOf("modes", "raw_stored")
                                : SetsKt.setOf("modes"))) {
                            JSONArray modes = details.optJSONArray("modes");
                            // The modes array must hold 1 to 3 entries, the size of
                            // `TRIGGER_MODES`.
                            if (modes == null || modes.length() < 1 || modes.length() > TRIGGER_MODES.size()) break;
                            // Every mode must be a known trigger mode, listed at most once.
                            JSONArray validatedModes = new JSONArray();
                            Set<String> seenModes = new LinkedHashSet<>();
                            // The loop stops at the first bad entry by setting `validatedModes` to
                            // null. `seenModes.add` returns false on a repeat, so
                            // ["shake","shake"] is rejected while
                            // ["shake","rotation","microphone"] passes.
                            for (int index = 0; index < modes.length() && validatedModes != null; index++) {
                                Object value = modes.opt(index);
                                String mode = value instanceof String ? (String) value : null;
                                if (mode == null || !TRIGGER_MODES.contains(mode) || !seenModes.add(mode)) {
                                    validatedModes = null;
                                } else {
                                    validatedModes.put(mode);
                                }
                            }
                            if (validatedModes == null) break;
                            // For summon_started, raw_stored must be the boolean false; a missing
                            // or true value rejects the event.
                            if (started && !Boolean.FALSE.equals(readBoolean("raw_stored", details))) break;
                            JSONObject result = new JSONObject().put("modes", validatedModes);
                            if (started) result.put("raw_stored", false);
                            validatedDetails = result;
                        }
                    }
                    case "summon_stopped", "summon_stop_failed" -> {
                        if (hasExactKeys(details, SetsKt.setOf("was_active", "raw_stored"))) {
                            Boolean wasActive = readBoolean("was_active", details);
                            // Both stop events share this shape: a boolean was_active and
                            // raw_stored false.
                            if (wasActive != null && Boolean.FALSE.equals(readBoolean("raw_stored", details))) {
                                validatedDetails = new JSONObject()
                                        .put("was_active", wasActive)
                                        .put("raw_stored", false);
                            }
                        }
                    }
                    case "summon_start_failed", "summon_failed" -> {
                        if (hasExactKeys(details, SetsKt.setOf("raw_stored"))
                                && Boolean.FALSE.equals(readBoolean("raw_stored", details))) {
                            validatedDetails = new JSONObject().put("raw_stored", false);
                        }
                    }
                    case "summoned" -> {
                        if (hasExactKeys(details, SetsKt.setOf(
                                "event_id", "section", "action", "source", "confidence", "raw_stored"
                        ))) {
                            String eventId = readIdentifier("event_id", details);
                            String section = details.opt("section") instanceof String ? details.optString("section") : null;
                            String action = details.opt("action") instanceof String ? details.optString("action") : null;
                            String source = details.opt("source") instanceof String ? details.optString("source") : null;
                            Double confidence = readConfidence(details);
                            // Summon sources are limited to the four motion and audio sources;
                            // nfc.tag, camera.motion and significant.motion are refused.
                            // Confidence must be finite and between 0 and 1.
                            if (eventId != null && section != null && SECTIONS.contains(section)
                                    && action != null && GESTURE_ACTIONS.contains(action)
                                    && source != null && SetsKt.setOf("accelerometer.motion", "gyro.rotation",
                                    "rotation.vector", "audio.sound").contains(source)
                                    && confidence != null && Boolean.FALSE.equals(readBoolean("raw_stored", details))) {
                                validatedDetails = new JSONObject()
                                        .put("event_id", eventId)
                                        .put("section", section)
                                        .put("action", action)
                                        .put("source", source)
                                        .put("confidence", confidence)
                                        .put("raw_stored", false);
                            }
                        }
                    }
                    default -> validatedDetails = null;
                }
            }
            // Null here means the details failed their event's rules, including a non-empty
            // details object for an empty-details event.
            if (validatedDetails == null) return null;

            // Both keys are known to exist from the envelope check. A JSON null value reads as
            // `JSONObject.NULL`, not Java null.
            Object capabilityValue = event.opt("capability");
            Object error = event.opt("error");
            Object validatedCapability = null;
            // `validatedCapability` uses Java null for "invalid" and `JSONObject.NULL` for an
            // accepted absent capability, so the two cases stay distinct.
            if (capabilityValue == JSONObject.NULL) {
                validatedCapability = JSONObject.NULL;
            } else if (capabilityValue instanceof JSONObject) {
                JSONObject capability = (JSONObject) capabilityValue;
                // A capability object must hold exactly a known name and a known state. Any other
                // value, such as a string, leaves it null and rejects the event.
                if (hasExactKeys(capability, SetsKt.setOf("name", "state"))) {
                    String name = capability.opt("name") instanceof String ? capability.optString("name") : null;
                    String state = capability.opt("state") instanceof String ? capability.optString("state") : null;
                    if (name != null && CAPABILITY_NAMES.contains(name) && state != null
                            && CAPABILITY_STATES.contains(state)) {
                        validatedCapability = new JSONObject().put("name", name).put("state", state);
                    }
                }
            }
            if (validatedCapability == null) return null;
            Object validatedError = null;
            // The error is either JSON null or a string matching the error-code pattern; anything
            // else rejects the event.
            if (error == JSONObject.NULL) {
                validatedError = JSONObject.NULL;
            } else if (error instanceof String) {
                String errorCode = (String) error;
                if (ERROR_CODE_PATTERN.matches(errorCode)) validatedError = errorCode;
            }
            if (validatedError == null) return null;
            // Cross-field rules: ok and pending need a null error, while the other three statuses
            // need an error code. context_capture_failed needs error equal to its reason. A
            // permission request needs capture active in the snapshot, and captured or stopped
            // needs it inactive. The capability must then fit the event through
            // `isValidCapability`.
            if ((SetsKt.setOf("ok", "pending").contains(status) && validatedError != JSONObject.NULL)
                    || (SetsKt.setOf("permission_required", "unavailable", "error").contains(status)
                    && validatedError == JSONObject.NULL)
                    || ("context_capture_failed".equals(eventType)
                    && !Objects.equals(validatedDetails.opt("reason"), validatedError))
                    || ("context_capture_permission_requested".equals(eventType)
                    && !Boolean.TRUE.equals(validatedSnapshot.opt("context_capture_active")))
                    || (SetsKt.setOf("context_captured", "context_capture_stopped").contains(eventType)
                    && !Boolean.FALSE.equals(validatedSnapshot.opt("context_capture_active")))
                    || !isValidCapability(eventType, status, validatedCapability)) return null;
            // The result is built only from the checked values, so keys or nested content not
            // covered by the rules above cannot reach the caller.
            return new JSONObject()
                    .put("schema", "galnerio.djow.event")
                    .put("version", 1)
                    .put("status", status)
                    .put("event", eventType)
                    .put("command", command)
                    .put("request_id", requestId)
                    .put("timestamp", timestamp)
                    .put("details", validatedDetails)
                    .put("snapshot", validatedSnapshot)
                    .put("capability", validatedCapability)
                    .put("error", validatedError);
        } catch (JSONException e) {
            // Converts the checked `JSONException` into an undeclared throw; invalid input itself
            // is reported as null, not as an exception.
            throw sneakyThrow(e);
        }
    }


    /**
     * Compares the object's key names with `expected` as sets, ignoring order. An object with no
     * keys matches only an empty expected set.
     */
    public static boolean hasExactKeys(JSONObject value, Set<String> expected) {
        Set<String> keys = new LinkedHashSet<>();
        Iterator<String> names = value.keys();
        while (names.hasNext()) keys.add(names.next());
        return keys.equals(expected);
    }

    /**
     * Builds the detail fields shared by every translated sentinel event, or returns null when
     * event_id, request_id, command or detected_at is invalid. `status` comes from the caller and
     * is copied in unchecked, and raw_stored is fixed to false.
     */
    @Nullable
    public static JSONObject buildSentinelBase(@NonNull String status, @NonNull JSONObject source) throws JSONException {
        String eventId = readIdentifier("event_id", source);
        // `optString` yields "" for a missing key, which is not in `SENTINEL_COMMANDS`, so a
        // missing command returns null below.
        String command = source.optString("command");
        String requestId = readIdentifier("request_id", source);
        // detected_at may be 0, because `readLong` accepts non-negative values; started_at below
        // is added only when it reads as such a number.
        Long detectedAt = readLong("detected_at", source);
        if (eventId == null || !SENTINEL_COMMANDS.contains(command) || requestId == null || detectedAt == null) {
            return null;
        }
        JSONObject details = new JSONObject()
                .put("event_id", eventId)
                .put("command", command)
                .put("request_id", requestId)
                .put("detected_at", detectedAt)
                .put("status", status)
                .put("raw_stored", false);
        Long startedAt = readLong("started_at", source);
        if (startedAt != null) details.put("started_at", startedAt);
        Object error;
        // `isNull` is true for a missing key and for JSON null, and both give a null error. Any
        // other value keeps a valid error code or falls back to "SENSORY_EVENT_FAILED", so "oops"
        // or the number 5 becomes that fallback.
        if (source.has("error") && !source.isNull("error")) {
            String requestedError = source.opt("error") instanceof String ? source.optString("error") : null;
            error = requestedError != null && ERROR_CODE_PATTERN.matches(requestedError)
                    ? requestedError : "SENSORY_EVENT_FAILED";
        } else {
            error = JSONObject.NULL;
        }
        details.put("error", error);
        return details;
    }

    /**
     * Parses a raw sentinel report and returns translated details, or null when the text is not
     * JSON or matches no branch. The service-type check runs first, so a service report with
     * status "error" gets the service shape rather than the generic error shape. Later branches
     * need status "detected" with a known source, or status "timeout" or "error".
     */
    @Nullable
    public static JSONObject translateSentinelEvent(@NonNull String rawEvent) throws JSONException {
        JSONObject raw;
        try {
            // Any parse failure returns null instead of throwing. The declared `JSONException` can
            // only come from the later `put` calls.
            raw = new JSONObject(rawEvent);
        } catch (Throwable e) {
            return null;
        }
        String status = raw.optString("status");
        String source = raw.optString("source");
        // Only the type prefix is checked. The output type is rebuilt from the status, so type
        // "sentinel.service.x" with status "stopped" yields "sentinel.service.stopped".
        if (raw.optString("type").startsWith("sentinel.service.")) {
            if (!SetsKt.setOf("started", "stopped", "error").contains(status)) return null;
            // `buildSentinelBase` receives the service status, so the details carry started,
            // stopped or error.
            JSONObject details = buildSentinelBase(status, raw);
            if (details == null) return null;
            // Each target list passes through `filterSensorNames`, so a missing list becomes an
            // empty array. cleanup_session_count defaults to 0 and service_running to false when
            // absent or of the wrong type.
            details.put("type", "sentinel.service." + status)
                    .put("message", "started".equals(status)
                            ? "Servi\u00e7o de sentinela ativado."
                            : "stopped".equals(status)
                            ? "Servi\u00e7o de sentinela desativado."
                            : "Servi\u00e7o de sentinela terminou com falha de limpeza.")
                    .put("requested_targets", filterSensorNames(raw.optJSONArray("requested_targets")))
                    .put("active_targets", filterSensorNames(raw.optJSONArray("active_targets")))
                    .put("starting_targets", filterSensorNames(raw.optJSONArray("starting_targets")))
                    .put("cleanup_targets", filterSensorNames(raw.optJSONArray("cleanup_targets")))
                    .put("cleanup_session_count", Optional.ofNullable(readLong("cleanup_session_count", raw)).orElse(0L))
                    .put("service_running", Optional.ofNullable(readBoolean("service_running", raw)).orElse(false));
            return details;
        }
        // Detections need status "detected" and a source from `SENSOR_SOURCES`; the source is
        // echoed into the type-specific fields and the message.
        if ("detected".equals(status) && SENSOR_SOURCES.contains(source)) {
            String section = raw.optString("section");
            // An unknown section, or an unknown action below, rejects the report. This check runs
            // before `buildSentinelBase`, whose status is then fixed to "detected".
            if (!SECTIONS.contains(section)) section = null;
            if (section == null) return null;
            String action = raw.optString("action");
            if (!GESTURE_ACTIONS.contains(action)) action = null;
            if (action == null) return null;
            Double confidence = readConfidence(raw);
            if (confidence == null) return null;
            JSONObject details = buildSentinelBase("detected", raw);
            if (details == null) return null;
            details.put("type", "sentinel.detected")
                    .put("section", section)
                    .put("action", action)
                    .put("source", source)
                    .put("confidence", confidence)
                    .put("message", "Sinapse " + section.toUpperCase(Locale.ROOT) + " detectada por " + source + '.');
            // runner_enqueued is copied only when it is a real boolean; other values leave the key
            // out.
            Boolean runnerEnqueued = readBoolean("runner_enqueued", raw);
            if (runnerEnqueued != null) details.put("runner_enqueued", runnerEnqueued);
            // For NFC reports with an output_message object, only display_mode is read from input;
            // the text, style and flags are fixed values. An unlisted mode falls back to
            // "in_app_panel".
            if (source.equals("nfc.tag") && raw.optJSONObject("output_message") != null) {
                String requestedDisplayMode = raw.getJSONObject("output_message").optString("display_mode");
                String displayMode = SetsKt.setOf("low_power_notification", "in_app_panel").contains(requestedDisplayMode)
                        ? requestedDisplayMode
                        : "in_app_panel";
                details.put("output_message", new JSONObject()
                        .put("module", "output_message")
                        .put("text", "NFC detectado.")
                        .put("style", "sand_wind_black")
                        .put("persists_content", false)
                        .put("display_mode", displayMode)
                        .put("screen_wake", false));
            }
            return details;
        }
        // Timeout and error reports are accepted for any source and need only the shared base
        // fields.
        if (status.equals("timeout") || status.equals("error")) {
            JSONObject details = buildSentinelBase(status, raw);
            if (details == null) return null;
            details.put("type", status.equals("timeout") ? "sentinel.timeout" : "sentinel.error")
                    .put("message", status.equals("timeout")
                            ? "Sentinela encerrada sem detec\u00e7\u00e3o."
                            : "Sentinela interrompida por erro nativo.");
            return details;
        }
        // Any other status, including "detected" with an unknown source, produces no translation.
        return null;
    }

    /**
     * Returns the value only when it is a real JSON boolean, so missing keys, JSON null and
     * strings like "true" all read as null.
     */
    @Nullable
    public static Boolean readBoolean(@NonNull String key, @NonNull JSONObject details) {
        Object value = details.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * Reads "confidence" as a finite number in the closed range 0 to 1, so 0, 0.5 and 1 pass while
     * 1.2, -0.1, NaN or a string read as null.
     */
    @Nullable
    public static Double readConfidence(@NonNull JSONObject details) {
        Object raw = details.opt("confidence");
        Double confidence = raw instanceof Number ? ((Number) raw).doubleValue() : null;
        return confidence == null || !Double.isFinite(confidence) || confidence < 0 || confidence > 1 ? null : confidence;
    }

    /**
     * Returns the string only when it fully matches `IDENTIFIER_PATTERN`; non-strings and
     * non-matching strings read as null.
     */
    @Nullable
    public static String readIdentifier(@NonNull String key, @NonNull JSONObject details) {
        Object value = details.opt(key);
        return value instanceof String && IDENTIFIER_PATTERN.matches((String) value) ? (String) value : null;
    }

    /**
     * Reads a non-negative integral number as a long. The value is checked through its double
     * form, so 3.0 gives 3, while 3.5, -1, NaN and numeric strings give null.
     */
    @Nullable
    public static Long readLong(@NonNull String key, @NonNull JSONObject details) {
        Object value = details.opt(key);
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        // `Math.rint(number) != number` is the integrality test: rint(3.5) is 4.0, which differs,
        // so 3.5 is rejected.
        if (!Double.isFinite(number) || number < 0 || Math.rint(number) != number || number > Long.MAX_VALUE) {
            return null;
        }
        return (long) number;
    }

    /**
     * Same rules as `readLong`, but also rejects 0; used for timestamps, image sizes and
     * captured_at.
     */
    @Nullable
    public static Long readPositiveLong(@NonNull String key, @NonNull JSONObject details) {
        Long value = readLong(key, details);
        return value != null && value > 0 ? value : null;
    }

    /**
     * Keeps known sensor names in first-seen order and drops non-strings, unknown names and
     * repeats. For example, ["gyro","x","gyro","nfc"] becomes ["gyro","nfc"], and a null array
     * gives an empty array.
     */
    public static JSONArray filterSensorNames(@Nullable JSONArray values) {
        JSONArray result = new JSONArray();
        if (values == null) return result;
        Set<String> seen = new LinkedHashSet<>();
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            String name = value instanceof String ? (String) value : null;
            if (name != null && SENSOR_NAMES.contains(name) && seen.add(name)) result.put(name);
        }
        return result;
    }

    /**
     * Checks the envelope capability against the event type and status. `capability` is either
     * `JSONObject.NULL` or a checked {name, state} object from `parseEvent`.
     */
    public static boolean isValidCapability(@NonNull String eventType, @NonNull String status, Object capability) {
        // Picks the capability name each event must report. Context-capture events use
        // djow_context_capture, and summon events plus microphone_permission_required use
        // djow_sensor_summon. All remaining overlay and action events fall to djow_overlay;
        // status_snapshot and the two command errors get null.
        String expectedName = switch (eventType) {
            case "status_snapshot" -> null;
            case "context_capture_permission_requested", "context_captured",
                 "context_capture_stopped", "context_capture_failed", "context_capture_unavailable" -> "djow_context_capture";
            case "summon_starting", "summon_started", "summon_stopped",
                 "summon_failed", "summon_stop_pending", "summon_stop_failed", "summon_unavailable",
                 "summon_start_failed", "summon_start_rejected", "summoned", "microphone_permission_required" -> "djow_sensor_summon";
            case "command_rejected", "command_failed" -> null;
            default -> "djow_overlay";
        };
        // Events with no expected name must carry a null capability; any object makes the check
        // fail.
        if (expectedName == null) return capability == JSONObject.NULL;
        JSONObject value = capability instanceof JSONObject ? (JSONObject) capability : null;
        // A non-object or a capability with the wrong name fails before the state rules are
        // checked.
        if (value == null || !expectedName.equals(value.opt("name"))) return false;
        Object state = value.opt("state");
        // The state must agree with the event. A permission_required status needs state
        // permission_required, and an unavailable status needs state unavailable. A permission
        // request or capture success needs state available, and capture stopped or failed needs
        // available or platform_restricted. For example, overlay_permission_required with state
        // "available" fails.
        return (!status.equals("permission_required") || "permission_required".equals(state))
                && (!status.equals("unavailable") || "unavailable".equals(state))
                && (!SetsKt.setOf("context_capture_permission_requested", "context_captured").contains(eventType)
                || "available".equals(state))
                && (!SetsKt.setOf("context_capture_stopped", "context_capture_failed").contains(eventType)
                || SetsKt.setOf("available", "platform_restricted").contains(state));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because `T` is erased, this cast does not check at runtime, and the original exception
        // is thrown unwrapped. The `RuntimeException` return type only lets callers write `throw
        // sneakyThrow(e)`, so the compiler sees the branch end; nothing is ever returned.
        throw (T) thrown;
    }
}
