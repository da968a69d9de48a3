/*
 * Stand-in for the native side of com.galnerio.client.input.GalnerioRustBridge (library
 * galnerio_runtime, which cannot be had here): a Robolectric shadow with the core's small in-memory
 * state, computed from the calls it gets. It installs the runtime into the data directory it is
 * given, configures the share spool, takes shares (their ownership is then "pending"), opens and
 * closes sentinel sessions, queues runner events once the runtime is installed, and keeps the Tauri
 * start error that ShadowRust records. It also keeps the UI delivery queue (sentinel events and
 * action-alarm answers waiting for the page, with attempts, deferral and quarantine), the action-alarm
 * prompts and the outbox of their answers, and normalizes sentinel and NFC candidates by fixed rules
 * of its own (see normalize*), answering in the shapes GalnerioRustBridge checks.
 */
package host;

import com.galnerio.client.input.GalnerioRustBridge;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GalnerioRustBridge.class)
public class ShadowGalnerioRustBridge {
    public static String installedDataDir;
    public static String spoolPath;
    public static final Map<String, String> shareOwnership = new LinkedHashMap<>();
    public static final Set<String> openSessions = new HashSet<>();
    /** Runner events taken, as "command|event json". */
    public static final List<String> runnerEvents = new ArrayList<>();
    private static String startupError;
    /** The UI delivery queue and the action-alarm prompts, by delivery id, in arrival order. */
    public static final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    public static final Map<String, Delivery> prompts = new LinkedHashMap<>();
    /** Answers queued for the runtime's outbox, as their receipts. */
    public static final List<JSONObject> outbox = new ArrayList<>();

    private static final Set<String> SENTINEL_UI_KEYS = new HashSet<>(Arrays.asList("event_id", "type", "command",
            "request_id", "detected_at", "started_at", "status", "raw_stored", "error", "section", "action", "source",
            "confidence", "runner_enqueued", "output_message", "requested_targets", "active_targets", "starting_targets",
            "cleanup_targets", "cleanup_session_count", "service_running"));
    private static final String[] SECTIONS = {"si", "ps", "ga", "om"};

    /** One queued item: its payload, how often it was handed out, and its state. */
    public static final class Delivery {
        public final String id;
        public final String kind;
        public final JSONObject payload;
        public final long createdAt = System.currentTimeMillis();
        public int attempts;
        public String status = "pending";
        public long nextRetryAt;
        public String errorCode;
        public JSONObject response;

        Delivery(String id, String kind, JSONObject payload) {
            this.id = id;
            this.kind = kind;
            this.payload = payload;
        }
    }

    @Resetter
    public static void reset() {
        deliveries.clear();
        prompts.clear();
        outbox.clear();
        installedDataDir = null;
        spoolPath = null;
        shareOwnership.clear();
        openSessions.clear();
        runnerEvents.clear();
        startupError = null;
    }

    static synchronized void recordStartupError(String error) {
        startupError = error;
    }

    @Implementation
    protected static synchronized String galnerio_runtime_install(String data_dir) {
        File dir = new File(data_dir);
        if (!dir.isDirectory() || !dir.canWrite()) {
            return "RUNTIME_DATA_DIR_UNAVAILABLE";
        }
        installedDataDir = dir.getAbsolutePath();
        return null;
    }

    @Implementation
    protected static synchronized String galnerio_share_configure_spool(String path) {
        if (installedDataDir == null) {
            return "RUNTIME_NOT_INSTALLED";
        }
        File parent = new File(path).getParentFile();
        if (parent == null || !(parent.isDirectory() || parent.mkdirs())) {
            return "SHARE_SPOOL_PATH_INVALID";
        }
        spoolPath = path;
        return null;
    }

    @Implementation
    protected static synchronized String galnerio_share_enqueue(String payload_json) {
        if (spoolPath == null) {
            return "SHARE_SPOOL_NOT_CONFIGURED";
        }
        try {
            JSONObject payload = new JSONObject(payload_json);
            String shareId = payload.getString("id");
            if (payload.getJSONArray("items").length() == 0) {
                return "SHARE_PAYLOAD_EMPTY";
            }
            shareOwnership.putIfAbsent(shareId, "pending");
            return null;
        } catch (Exception e) {
            return "SHARE_PAYLOAD_INVALID";
        }
    }

    @Implementation
    protected static synchronized String galnerio_share_ownership(String share_id) {
        String state = shareOwnership.get(share_id);
        return state == null ? "absent" : state;
    }

    @Implementation
    protected static synchronized String galnerio_tauri_startup_error() {
        return startupError;
    }

    @Implementation
    protected static synchronized void galnerio_tauri_startup_reset() {
        startupError = null;
    }

    @Implementation
    protected static synchronized boolean galnerio_sentinel_session_open(String session_id) {
        return installedDataDir != null && openSessions.add(session_id);
    }

    @Implementation
    protected static synchronized boolean galnerio_sentinel_session_close(String session_id) {
        return openSessions.remove(session_id);
    }

    @Implementation
    protected static synchronized String galnerio_runner_enqueue(String runner_command, String event_json) {
        if (installedDataDir == null) {
            return "RUNTIME_NOT_INSTALLED";
        }
        try {
            new JSONObject(event_json);
        } catch (Exception e) {
            return "RUNNER_EVENT_INVALID";
        }
        runnerEvents.add(runner_command + "|" + event_json);
        return null;
    }

    @Implementation
    protected static synchronized boolean galnerio_outbox_flush_nudge() {
        return installedDataDir != null;
    }

    @Implementation
    protected static synchronized boolean galnerio_return_low_power() {
        return installedDataDir != null;
    }

    /**
     * A sentinel candidate: the session must be open and the target known. A signal that is not
     * positive gives no candidate; otherwise the section follows the target, the action the signal's
     * strength (below 1.5 tap, below 3 hold, else press), and the confidence is y within [0, 1].
     */
    @Implementation
    protected static synchronized String galnerio_normalize_sentinel(String session_id, String target, double x, double y) {
        if (!openSessions.contains(session_id)) {
            throw new IllegalStateException("SENTINEL_SESSION_NOT_OPEN");
        }
        String source;
        String section;
        switch (target) {
            case "gyro": source = "gyro.rotation"; section = "ps"; break;
            case "accelerometer": source = "accelerometer.motion"; section = "ga"; break;
            case "rotation_vector": source = "rotation.vector"; section = "ps"; break;
            case "significant_motion": source = "significant.motion"; section = "ga"; break;
            case "microphone": source = "audio.sound"; section = "si"; break;
            case "camera": source = "camera.motion"; section = "om"; break;
            default: throw new IllegalStateException("SENTINEL_TARGET_UNSUPPORTED");
        }
        if (!(x > 0.0) || Double.isInfinite(x)) {
            return null;
        }
        String action = x < 1.5 ? "tap" : x < 3.0 ? "hold" : "press";
        double confidence = Double.isNaN(y) ? 0.0 : Math.max(0.0, Math.min(1.0, y));
        return candidate(section, action, source, confidence);
    }

    /** An NFC candidate: the tag's hex id picks the section (its first byte modulo 4); a tap. */
    @Implementation
    protected static synchronized String galnerio_normalize_nfc_hash(String session_id, String tag_hash) {
        if (tag_hash == null || tag_hash.isEmpty() || !tag_hash.matches("[0-9a-fA-F]+")) {
            return null;
        }
        int first = Integer.parseInt(tag_hash.substring(0, Math.min(2, tag_hash.length())), 16);
        return candidate(SECTIONS[first % 4], "tap", "nfc.tag", 1.0);
    }

    private static String candidate(String section, String action, String source, double confidence) {
        try {
            return new JSONObject().put("section", section).put("action", action).put("source", source)
                    .put("confidence", confidence).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The runtime takes screenshot events only without the image: an event that captured one is refused. */
    @Implementation
    protected static synchronized boolean galnerio_accept_screenshot_event(String session_id, boolean screenshot_success,
            boolean screenshot_attempted) {
        return session_id != null && !session_id.isEmpty() && !screenshot_success;
    }

    /** The residence door: the runtime takes the request once installed and answers its sequence number. */
    @Implementation
    protected static synchronized String galnerio_tamaigot_transport(String request_json) {
        if (installedDataDir == null) {
            return null;
        }
        try {
            new JSONObject(request_json);
            outbox.add(new JSONObject().put("tamaigot", new JSONObject(request_json)));
            return new JSONObject().put("ok", true).put("data", new JSONObject().put("sequence", outbox.size())).toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"error\":\"TAMAIGOT_REQUEST_INVALID\"}";
        }
    }

    @Implementation
    protected static synchronized String galnerio_alarm_response_enqueue(String payload_json) {
        try {
            JSONObject payload = new JSONObject(payload_json);
            String requestId = payload.optString("request_id", payload.optString("action_id"));
            if (requestId.isEmpty()) {
                return "ALARM_RESPONSE_REQUEST_ID_MISSING";
            }
            JSONObject receipt = new JSONObject().put("queued", true).put("outbox_id", "outbox_" + (outbox.size() + 1))
                    .put("request_id", requestId);
            outbox.add(receipt);
            return receipt.toString();
        } catch (JSONException e) {
            return "ALARM_RESPONSE_PAYLOAD_INVALID";
        }
    }

    private static String deliveryId(String kind, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((kind + ":" + key).getBytes(StandardCharsets.UTF_8));
            return "ui_" + String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject envelope(String kind, String deliveryId) throws JSONException {
        JSONObject reply = new JSONObject().put("schema", "galnerio.runtime.ui_delivery").put("version", 1);
        if (kind != null) {
            reply.put("kind", kind);
        }
        if (deliveryId != null) {
            reply.put("delivery_id", deliveryId);
        }
        return reply;
    }

    /** Queues an item once per key; a repeat answers already_pending or already_acked. */
    private static JSONObject enqueue(Map<String, Delivery> queue, String kind, String key, JSONObject payload) throws JSONException {
        String id = deliveryId(kind, key);
        Delivery existing = queue.get(id);
        if (existing == null) {
            queue.put(id, new Delivery(id, kind, payload));
        }
        String status = existing == null ? "pending"
                : "pending".equals(existing.status) || "quarantined".equals(existing.status) ? "already_pending" : "already_acked";
        return envelope(kind, id).put("status", status)
                .put("persisted", true).put("duplicate", existing != null);
    }

    /** Keeps only the keys a sentinel delivery may carry to the page. */
    @Implementation
    protected static synchronized String galnerio_ui_delivery_sentinel_enqueue(String payload_json) {
        try {
            JSONObject event = new JSONObject(payload_json);
            JSONObject payload = new JSONObject();
            for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (SENTINEL_UI_KEYS.contains(key)) {
                    payload.put(key, event.get(key));
                }
            }
            String eventId = payload.optString("event_id");
            if (eventId.isEmpty()) {
                return "UI_DELIVERY_SENTINEL_EVENT_ID_INVALID";
            }
            return enqueue(deliveries, "sentinel", eventId, payload).toString();
        } catch (JSONException e) {
            return "UI_DELIVERY_SENTINEL_PAYLOAD_INVALID";
        }
    }

    /** Hands out up to 32 pending items that are due, counting an attempt for each. */
    @Implementation
    protected static synchronized String galnerio_ui_delivery_claim() {
        try {
            long now = System.currentTimeMillis();
            JSONArray batch = new JSONArray();
            JSONArray quarantine = new JSONArray();
            long pending = 0;
            long nextRetryAt = 0;
            for (Delivery delivery : deliveries.values()) {
                if ("quarantined".equals(delivery.status)) {
                    quarantine.put(new JSONObject().put("delivery_id", delivery.id).put("kind", delivery.kind)
                            .put("attempts", delivery.attempts).put("error_code", delivery.errorCode));
                } else if ("pending".equals(delivery.status)) {
                    if (delivery.nextRetryAt <= now && batch.length() < 32) {
                        delivery.attempts++;
                        batch.put(new JSONObject().put("delivery_id", delivery.id).put("kind", delivery.kind)
                                .put("attempts", delivery.attempts).put("created_at", delivery.createdAt)
                                .put("payload", delivery.payload));
                    } else {
                        pending++;
                        if (delivery.nextRetryAt > now && (nextRetryAt == 0 || delivery.nextRetryAt < nextRetryAt)) {
                            nextRetryAt = delivery.nextRetryAt;
                        }
                    }
                }
            }
            JSONObject reply = envelope(null, null).put("deliveries", batch).put("pending", Math.min(pending, 128))
                    .put("quarantined", quarantine.length()).put("quarantine", quarantine);
            if (nextRetryAt > 0) {
                reply.put("next_retry_at", nextRetryAt);
            }
            return reply.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized String galnerio_ui_delivery_ack(String delivery_id) {
        Delivery delivery = deliveries.get(delivery_id);
        if (delivery == null) {
            return "UI_DELIVERY_NOT_FOUND";
        }
        try {
            String status = "acked".equals(delivery.status) ? "already_acked" : "acked";
            delivery.status = "acked";
            return envelope(delivery.kind, delivery.id).put("status", status).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Defers the item with a doubling backoff from 1 s, or quarantines it after its sixth attempt. */
    @Implementation
    protected static synchronized String galnerio_ui_delivery_nack(String delivery_id, String error_code) {
        Delivery delivery = deliveries.get(delivery_id);
        if (delivery == null) {
            return "UI_DELIVERY_NOT_FOUND";
        }
        try {
            JSONObject reply = envelope(delivery.kind, delivery.id);
            if ("acked".equals(delivery.status)) {
                return reply.put("status", "already_acked").toString();
            }
            delivery.attempts = Math.max(1, delivery.attempts);
            delivery.errorCode = error_code;
            long now = System.currentTimeMillis();
            if (delivery.attempts >= 6) {
                delivery.status = "quarantined";
                delivery.nextRetryAt = now;
            } else {
                delivery.status = "pending";
                delivery.nextRetryAt = now + (1000L << (delivery.attempts - 1));
            }
            return reply.put("status", "quarantined".equals(delivery.status) ? "quarantined" : "deferred")
                    .put("attempts", delivery.attempts).put("next_retry_at", delivery.nextRetryAt).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized String galnerio_ui_delivery_action_alarm_prompt_enqueue(String payload_json) {
        try {
            JSONObject prompt = new JSONObject(payload_json);
            return enqueue(prompts, "action_alarm_prompt", prompt.getString("action_id"), prompt).toString();
        } catch (JSONException e) {
            return "UI_DELIVERY_ACTION_ALARM_PROMPT_INVALID";
        }
    }

    /** The oldest prompt not answered yet, or null. */
    @Implementation
    protected static synchronized String galnerio_ui_delivery_action_alarm_prompt_claim() {
        try {
            for (Delivery prompt : prompts.values()) {
                if ("pending".equals(prompt.status)) {
                    prompt.attempts++;
                    return envelope("action_alarm_prompt", prompt.id).put("created_at", prompt.createdAt)
                            .put("payload", prompt.payload).toString();
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the user's answer to a prompt once: it goes to the outbox, and the page is told through a
     * UI delivery of kind action_alarm. A repeat answers already_completed with the first receipt.
     */
    @Implementation
    protected static synchronized String galnerio_ui_delivery_action_alarm_prompt_complete(String delivery_id, String response_json) {
        Delivery prompt = prompts.get(delivery_id);
        if (prompt == null) {
            return "UI_DELIVERY_NOT_FOUND";
        }
        try {
            JSONObject answer = new JSONObject(response_json);
            String actionId = answer.getString("action_id");
            if (!actionId.equals(prompt.payload.getString("action_id"))) {
                return "UI_DELIVERY_ACTION_ALARM_RESPONSE_CORRELATION_MISMATCH";
            }
            String status = prompt.response == null ? "completed" : "already_completed";
            if (prompt.response == null) {
                prompt.status = "acked";
                prompt.response = new JSONObject().put("action_id", actionId).put("section", answer.getString("section"))
                        .put("request_id", actionId).put("outbox_id", "outbox_" + (outbox.size() + 1)).put("status", "pending")
                        .put("retry_count", 0).put("duplicate", false).put("persisted", true);
                outbox.add(prompt.response);
                enqueue(deliveries, "action_alarm", actionId,
                        new JSONObject().put("action_id", actionId).put("section", answer.getString("section")));
            } else {
                prompt.response.put("duplicate", true);
            }
            return envelope("action_alarm_prompt", prompt.id).put("status", status).put("persisted", true)
                    .put("response", prompt.response).toString();
        } catch (JSONException e) {
            return "UI_DELIVERY_ACTION_ALARM_RESPONSE_INVALID";
        }
    }
}
