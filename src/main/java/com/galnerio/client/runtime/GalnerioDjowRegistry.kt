/*
 * Holds process-wide state for an overlay menu of up to four sections laid over a half circle of
 * angles, and validates everything written into it. Actions are checked, rebuilt into a fixed
 * shape and stored as a JSON string under actionsLock; readers parse a fresh copy. Context
 * payloads are walked recursively for depth, size, key and type limits before being stored.
 * Incoming events pass through the sensory boundary parser and are then broadcast within this
 * app's package. pendingRequestId and contextCaptureActive are changed together under requestLock,
 * so a capture request can be consumed only once.
 */
package com.galnerio.client.runtime

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import com.galnerio.client.runtime.GalnerioAndroidDjowKt.reportNativeFailure
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object GalnerioDjowRegistry {
    @JvmField @Volatile var visible = false
    @JvmField @Volatile var theme = "ink"
    @JvmField @Volatile var summonActive = false
    @Volatile var contextCaptureActive = false
    /**
     * Kept as a serialized string so no caller ever holds the live array; every write goes through
     * actionsLock.
     */
    var actionsJson = buildDefaultActions().toString()
    @Volatile var contextJson: String? = null
    @Volatile var lastEvent: String? = null
    /**
     * Paired with contextCaptureActive; both are cleared together under requestLock in resetState
     * and consumePendingRequest.
     */
    var pendingRequestId: String? = null
    val actionsLock = Any()
    val requestLock = Any()

    /**
     * Each read parses a new array, so callers may mutate the result without touching the stored
     * actions.
     */
    @JvmStatic val actions: JSONArray get() = synchronized(actionsLock) { JSONArray(actionsJson) }

    @JvmStatic fun status(context: Context?): JSONObject =
        JSONObject()
            .put("visible", visible)
            .put("theme", theme)
            .put("summon_active", summonActive)
            .put("context_capture_active", contextCaptureActive)
            .put("gesture_map", JSONObject().put("swipe_left", "si").put("swipe_right", "ga").put("swipe_up", "ps").put("swipe_down", "om"))
            .put(
                "capabilities",
                JSONObject()
                    .put("djow_overlay", capabilityState(context, "djow_overlay"))
                    .put("djow_context_capture", capabilityState(context, "djow_context_capture"))
                    .put("djow_sensor_summon", capabilityState(context, "djow_sensor_summon"))
                    .put("djow_visual_engine", capabilityState(context, "djow_visual_engine")),
            )

    /**
     * Trims and lowercases before the check, so " Fire " becomes "fire"; null becomes an empty
     * string and fails with IllegalArgumentException.
     */
    @JvmStatic fun normalizeTheme(value: String?): String {
        val normalized = value?.trim()?.lowercase(Locale.ROOT) ?: ""
        require(normalized in themes) { "DJOW_THEME_INVALID" }
        return normalized
    }

    fun setActions(value: JSONArray?) {
        // A null array, an empty array or more than four entries is rejected before any entry is
        // examined.
        require(value != null && value.length() in 1..4) { "DJOW_ACTIONS_INVALID" }
        val normalized = JSONArray()
        val seenSections = linkedSetOf<String>()
        for (index in 0 until value.length()) {
            val action = value.optJSONObject(index) ?: throw IllegalArgumentException("DJOW_ACTION_INVALID")
            // Any key other than id, section or label rejects the whole array.
            require(action.keys().asSequence().filterNot { it in actionAllowedKeys }.toList().isEmpty()) { "DJOW_ACTION_KEYS_INVALID" }
            val requestedSection = action.optString("section").trim().lowercase(Locale.ROOT)
            // seenSections.add returns false for a repeat, so two "ps" entries fail on the second;
            // because && short-circuits, an unknown section is never added to the set.
            require(requestedSection in sections && seenSections.add(requestedSection)) { "DJOW_ACTION_SECTION_INVALID" }
            val section = action.getString("section").trim().lowercase(Locale.ROOT)
            require(section in sections) { "DJOW_ACTION_SECTION_INVALID" }
            // A missing id defaults to "djow_" plus the section, e.g. "djow_si", which also has to
            // match actionIdPattern.
            val id = action.optString("id", "djow_$section").trim()
            require(actionIdPattern.matches(id)) { "DJOW_ACTION_ID_INVALID" }
            val label = action.optString("label", sectionLabel(section)).trim()
            // The limit counts UTF-8 bytes, not characters: 48 two-byte characters fit exactly, 49
            // do not. A missing label falls back to sectionLabel.
            require(label.isNotEmpty() && label.toByteArray(Charsets.UTF_8).size <= 96 && label.all { !Character.isISOControl(it) }) { "DJOW_ACTION_LABEL_INVALID" }
            // The center is the midpoint, e.g. "si" gives (-135 + -90) / 2 = -112.5.
            val angles = sectionAngles(section)
            normalized.put(
                JSONObject()
                    .put("id", id)
                    .put("section", section)
                    .put("label", label)
                    .put("intent", "put:sinapse/event")
                    .put("angle_start", angles.first)
                    .put("angle_end", angles.second)
                    .put("angle_center", (angles.first + angles.second) / 2.0)
                    .put("payload", JSONObject().put("section", section).put("source", "djow").put("raw_action", "tap")),
            )
        }
        // The new array is fully built before the swap, so an invalid entry throws earlier and
        // leaves the previous actions in place.
        synchronized(actionsLock) { actionsJson = normalized.toString() }
    }

    fun setContext(value: JSONObject?) {
        require(value != null) { "DJOW_CONTEXT_REQUIRED" }
        // Structural checks run on the object itself before serialization; depth starts at 0 here.
        requireNonReservedKeys(0, value)
        val serialized = value.toString()
        // Measured in UTF-8 bytes of the serialized text; on failure the previous contextJson is
        // kept.
        require(serialized.toByteArray(Charsets.UTF_8).size <= 65_536) { "DJOW_CONTEXT_TOO_LARGE" }
        contextJson = serialized
    }

    @JvmStatic fun dispatchEvent(context: Context?, value: JSONObject) {
        val parsed =
            GalnerioSensoryWebBoundary.parseEvent(value.toString())
                ?: run {
                    // A rejected event is reported and then dropped: lastEvent is not updated and
                    // nothing is broadcast.
                    reportNativeFailure("djow.event.boundary", "DJOW_EVENT_BOUNDARY_REJECTED")
                    return
                }
        lastEvent = parsed.toString()
        // setPackage limits delivery to this app's package. With a null context the event is still
        // recorded, but no broadcast is sent.
        context?.sendBroadcast(Intent("com.galnerio.client.DJOW_EVENT").setPackage(context.packageName).putExtra("payload", parsed.toString()))
    }

    fun resetState() {
        synchronized(actionsLock) { actionsJson = buildDefaultActions().toString() }
        // Both request fields are cleared inside one lock, so consumePendingRequest never sees one
        // cleared without the other.
        synchronized(requestLock) {
            pendingRequestId = null
            contextCaptureActive = false
        }
        visible = false
        summonActive = false
        theme = "ink"
        contextJson = null
        lastEvent = null
    }

    /**
     * The first three capabilities report "unknown" without a context; an unrecognised name
     * throws.
     */
    fun capabilityState(context: Context?, name: String): String =
        when (name) {
            "djow_overlay" ->
                when {
                    context == null -> "unknown"
                    // Policy is checked before permission, so "disabled_by_policy" is reported
                    // even when overlay permission is granted.
                    !GalnerioDistributionPolicy.isAllowed(context, "screen_overlay") -> "disabled_by_policy"
                    Settings.canDrawOverlays(context) -> "available"
                    else -> "permission_required"
                }
            "djow_context_capture" -> {
                if (context == null) {
                    "unknown"
                } else {
                    // The safe cast turns a missing service into "platform_restricted" rather than
                    // an exception.
                    val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                    if (manager == null) "platform_restricted" else "available"
                }
            }
            "djow_sensor_summon" -> {
                if (context == null) {
                    "unknown"
                } else {
                    val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    // Any one of the three sensors is enough for "available"; only when all three
                    // are absent is it "unavailable".
                    if (
                        manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null &&
                        manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null &&
                        manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null
                    ) {
                        "unavailable"
                    } else {
                        "available"
                    }
                }
            }
            "djow_visual_engine" -> "available"
            else -> throw IllegalArgumentException("DJOW_CAPABILITY_INVALID")
        }

    /**
     * A null state falls back to a live probe through capabilityState.
     */
    @JvmStatic fun buildCapabilityEntry(context: Context?, name: String, state: String?): JSONObject =
        JSONObject().put("name", name).put("state", state ?: capabilityState(context, name))

    /**
     * Succeeds only once per matching id: the success path clears both fields, so a repeat call
     * with the same id returns false.
     */
    @JvmStatic fun consumePendingRequest(requestId: String): Boolean =
        synchronized(requestLock) {
            if (!contextCaptureActive || pendingRequestId != requestId) {
                false
            } else {
                contextCaptureActive = false
                pendingRequestId = null
                true
            }
        }

    /**
     * Ordered by increasing angle, from -180 to 0.
     */
    fun buildDefaultActions(): JSONArray =
        JSONArray()
            .put(sectionAction("ps"))
            .put(sectionAction("si"))
            .put(sectionAction("ga"))
            .put(sectionAction("om"))

    /**
     * Builds the same entry shape that setActions produces, using the default id and label.
     */
    fun sectionAction(section: String): JSONObject {
        val angles = sectionAngles(section)
        return JSONObject()
            .put("id", "djow_$section")
            .put("section", section)
            .put("label", sectionLabel(section))
            .put("intent", "put:sinapse/event")
            .put("angle_start", angles.first)
            .put("angle_end", angles.second)
            .put("angle_center", (angles.first + angles.second) / 2.0)
            .put("payload", JSONObject().put("section", section).put("source", "djow").put("raw_action", "tap"))
    }

    fun sectionLabel(section: String): String =
        when (section) {
            "ps" -> "perceber"
            "si" -> "sentir"
            "ga" -> "agir"
            "om" -> "mostrar"
            else -> throw IllegalArgumentException("DJOW_SECTION_INVALID")
        }

    /**
     * Each section spans 45 degrees, and the four together cover -180 to 0 with no gaps.
     */
    fun sectionAngles(section: String): Pair<Double, Double> =
        when (section) {
            "ps" -> -180.0 to -135.0
            "si" -> -135.0 to -90.0
            "ga" -> -90.0 to -45.0
            "om" -> -45.0 to 0.0
            else -> throw IllegalArgumentException("DJOW_SECTION_INVALID")
        }

    // Validates nesting depth, container sizes, key names and value types of a context payload.
    fun requireNonReservedKeys(depth: Int, value: Any?) {
        // The top-level object is depth 0, so any value at depth 9, even a plain string inside the
        // ninth nested container, is rejected.
        require(depth <= 8) { "DJOW_CONTEXT_TOO_DEEP" }
        when (value) {
            is JSONObject -> {
                // Applied at every level, so a context can hold many more than 256 entries in
                // total when they are spread across containers.
                require(value.length() <= 256) { "DJOW_CONTEXT_ENTRY_LIMIT_EXCEEDED" }
                value.keys().asSequence().toList().forEach {
                    // The comparison is case-insensitive, so "Constructor" is refused, and blank
                    // keys such as " " are refused too.
                    require(it.isNotBlank() && it.lowercase(Locale.ROOT) !in reservedKeys) { "DJOW_CONTEXT_KEY_INVALID" }
                    requireNonReservedKeys(depth + 1, value.get(it))
                }
            }
            is JSONArray -> {
                require(value.length() <= 256) { "DJOW_CONTEXT_ENTRY_LIMIT_EXCEEDED" }
                for (index in 0 until value.length()) requireNonReservedKeys(depth + 1, value.get(index))
            }
            // JSON null, strings, booleans and numbers end the recursion; any other value type
            // throws.
            JSONObject.NULL, null, is String, is Boolean, is Number -> Unit
            else -> throw IllegalArgumentException("DJOW_CONTEXT_VALUE_INVALID")
        }
    }

    val themes = setOf("ink", "fire", "water", "earth")
    val sections = setOf("ps", "si", "ga", "om")
    /**
     * Allows 1 to 160 characters drawn from letters, digits, dot, underscore, colon and hyphen.
     */
    val actionIdPattern = Regex("^[A-Za-z0-9._:-]{1,160}$")
    private val actionAllowedKeys = setOf("id", "section", "label")
    /**
     * Keys are lowercased before comparison, so entries here must stay lowercase.
     */
    val reservedKeys = setOf("__proto__", "prototype", "constructor")
}
