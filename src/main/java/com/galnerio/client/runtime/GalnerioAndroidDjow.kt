/*
 * Connects string commands from a web page to native overlay, sensor-summon and screen-capture
 * features, and answers each command with a JSON envelope. dispatchCommand checks the request id
 * and the parameter keys, then routes by command string to a handler. The handler records state in
 * GalnerioDjowRegistry and either starts a service by intent, returning a "pending" envelope, or
 * answers at once with ok, error, permission_required or unavailable. Broadcasts with the
 * DJOW_EVENT action are forwarded into the page as a galnerio:djow DOM event. A context capture
 * keeps at most one pending request, guarded by this instance's lock and the registry's
 * requestLock, until a terminal event, a stop command, a failure or a main-looper timeout clears
 * it.
 */
package com.galnerio.client.runtime

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.galnerio.client.runtime.GalnerioAndroidDjowKt.buildEnvelope
import com.galnerio.client.runtime.GalnerioAndroidDjowKt.reportNativeFailure
import com.galnerio.client.runtime.GalnerioAndroidDjowKt.sanitizeCode
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Each instance registers its own receiver when it is built, and all handlers share the
 * application context, the main-looper handler and the capture state below.
 */
class GalnerioAndroidDjow(
    @JvmField val activity: MainActivity,
    @JvmField val webView: WebView
) {
    /**
     * The application context, not the activity, is used for the receiver, the services and the
     * permission checks, so none of them hold the activity itself.
     */
    @JvmField val context: Context = activity.applicationContext
    /**
     * Timeout tasks and the capture permission request run on the main looper through this
     * handler, so removeCallbacks must use the same instance.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Guards pendingRequest and timeoutTask, which are written from command calls, the receiver
     * and clearContextCapture.
     */
    @JvmField val lock = Any()

    /**
     * Non-null while this instance has a context capture in flight, from reservation until a
     * terminal event, a stop, a failure or the timeout clears it.
     */
    @JvmField var pendingRequest: ContextCaptureRequest? = null
    /**
     * The timeout currently posted for pendingRequest, kept so that it can be cancelled when the
     * request ends early.
     */
    @JvmField var timeoutTask: DjowTimeoutTask? = null

    /**
     * Holds what is needed to build a failure event later, after the original command call has
     * already returned.
     */
    data class ContextCaptureRequest(
        @JvmField val command: String,
        @JvmField val requestId: String,
        @JvmField val startedAt: Long,
        @JvmField var phase: ContextCapturePhase = ContextCapturePhase.PERMISSION
    )

    enum class ContextCapturePhase {
        PERMISSION,
        CAPTURE
    }

    /**
     * Runs on the main thread for each DJOW_EVENT broadcast. A broadcast without a "payload"
     * string extra is ignored.
     */
    @JvmField val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val payload = intent?.getStringExtra("payload") ?: return
            // This must run before the event is forwarded, so that a capture's terminal event
            // frees the local slot even if the boundary check below drops that event.
            clearPendingCaptureIfTerminal(payload)
            // Only a payload that the boundary parser accepts reaches the page. The parsed object,
            // not the raw string, is put into the script.
            val event = GalnerioSensoryWebBoundary.parseEvent(payload)
            if (event == null) {
                reportNativeFailure("djow.web_boundary", "DJOW_EVENT_BOUNDARY_REJECTED")
                return
            }
            // The event JSON becomes the literal detail object of the DOM event, so page listeners
            // read it as event.detail.
            val script = "window.dispatchEvent(new CustomEvent('galnerio:djow', { detail: $event }));"
            // The call is posted to the web view so that evaluateJavascript runs on its thread.
            webView.post { webView.evaluateJavascript(script, null) }
        }
    }

    @JvmField var registered = false

    /**
     * The receiver is registered as not exported, so broadcasts from other apps cannot reach it.
     */
    init {
        if (!registered) {
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter("com.galnerio.client.DJOW_EVENT"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        }
    }

    /**
     * Returns the serialized envelope. A blank requestId throws out of this method, while every
     * failure inside the try becomes an error envelope.
     */
    fun dispatchCommand(command: String, paramsJson: String?, requestId: String): String {
        val commandStartedAt = System.currentTimeMillis()
        val commandRequestId = requestId.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("DJOW_REQUEST_ID_REQUIRED")
        return try {
            // A null or blank paramsJson becomes an empty object. Because request_id is then
            // absent, the mismatch check below rejects it.
            val params = paramsJson?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            // The params must repeat the id as an equal String value. For example, "r1" against a
            // request_id of "r1" passes, but the number 1 never equals "1".
            if (params.opt("request_id") != commandRequestId) {
                throw IllegalArgumentException("DJOW_REQUEST_ID_MISMATCH")
            }
            when (command) {
                "run:djow/theme" -> updateTheme(command, commandRequestId, commandStartedAt, params).toString()
                "put:djow/context" -> updateContext(command, commandRequestId, commandStartedAt, params).toString()
                "put:djow/actions" -> updateActions(command, commandRequestId, commandStartedAt, params).toString()
                "get:djow/status" -> {
                    requireOnlyKeys(params, setOf("request_id"))
                    buildResponse(command, commandRequestId, commandStartedAt, "ok", "status_snapshot").toString()
                }
                "run:djow/show" -> handleOverlayCommand(commandStartedAt, command, commandRequestId, "com.galnerio.client.DJOW_SHOW", params).toString()
                "run:djow/hide" -> handleOverlayCommand(commandStartedAt, command, commandRequestId, "com.galnerio.client.DJOW_HIDE", params).toString()
                "run:djow/toggle" -> handleOverlayCommand(commandStartedAt, command, commandRequestId, "com.galnerio.client.DJOW_TOGGLE", params).toString()
                "run:djow/summon/start" -> startSummon(command, commandRequestId, commandStartedAt, params).toString()
                "run:djow/summon/stop" -> stopSummon(command, commandRequestId, commandStartedAt, params).toString()
                "run:djow/context/capture/start" -> return startContextCapture(command, commandRequestId, commandStartedAt, params).toString()
                "run:djow/context/capture/stop" -> stopContextCaptureCommand(command, commandRequestId, commandStartedAt, params).toString()
                else -> buildResponse(command, commandRequestId, commandStartedAt, "error", "command_rejected", errorCode = "UNSUPPORTED_DJOW_COMMAND").toString()
            }
        } catch (exception: Exception) {
            // The exception message becomes the error code, for example "DJOW_PARAMS_INVALID". A
            // JSONException from a missing or mistyped key, or any message sanitizeCode
            // refuses, is reported as DJOW_COMMAND_FAILED.
            val code = sanitizeCode(exception.message, "DJOW_COMMAND_FAILED")
            reportNativeFailure("djow.resolve:$command", code)
            buildResponse(command, commandRequestId, commandStartedAt, "error", "command_failed", errorCode = code).toString()
        }
    }

    /**
     * Stores the normalized theme before the policy check, so the registry is updated even when
     * the overlay is disabled and the reply is "updated".
     */
    private fun updateTheme(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id", "theme"))
        val theme = GalnerioDjowRegistry.normalizeTheme(params.getString("theme"))
        GalnerioDjowRegistry.theme = GalnerioDjowRegistry.normalizeTheme(theme)
        if (!isScreenOverlayAllowed()) {
            return buildResponse(
                command, requestId, startedAt, "ok", "updated",
                capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "disabled_by_policy")
            )
        }
        // put changes params in place, so the overlay service receives the normalized theme and
        // not the raw one.
        val overlayParams = params.put("theme", theme)
        sendOverlayIntent(startedAt, "com.galnerio.client.DJOW_THEME", command, requestId, overlayParams)
        return buildPending(
            command, requestId, startedAt, "theme_update_pending",
            JSONObject().put("theme", theme),
            GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", null)
        )
    }

    /**
     * A missing or non-object "context" throws a JSONException, which dispatchCommand reports as
     * an error envelope.
     */
    private fun updateContext(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id", "context"))
        GalnerioDjowRegistry.setContext(params.getJSONObject("context"))
        if (!isScreenOverlayAllowed()) {
            return buildResponse(
                command, requestId, startedAt, "ok", "updated",
                capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "disabled_by_policy")
            )
        }
        sendOverlayIntent(startedAt, "com.galnerio.client.DJOW_CONTEXT", command, requestId, params)
        return buildPending(
            command, requestId, startedAt, "context_update_pending",
            capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", null)
        )
    }

    /**
     * This follows updateContext: the registry is always updated, and the overlay service is
     * notified only when policy allows it.
     */
    private fun updateActions(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id", "actions"))
        GalnerioDjowRegistry.setActions(params.getJSONArray("actions"))
        if (!isScreenOverlayAllowed()) {
            return buildResponse(
                command, requestId, startedAt, "ok", "updated",
                capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "disabled_by_policy")
            )
        }
        sendOverlayIntent(startedAt, "com.galnerio.client.DJOW_ACTIONS", command, requestId, params)
        return buildPending(
            command, requestId, startedAt, "actions_update_pending",
            capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", null)
        )
    }

    /**
     * Serves show, hide and toggle. Policy is checked first, then overlay permission, and the
     * registry and service are touched only after both checks pass.
     */
    private fun handleOverlayCommand(
        startedAt: Long,
        command: String,
        requestId: String,
        action: String,
        params: JSONObject
    ): JSONObject {
        // The keys are optional here. Any key that is present is applied to the registry once the
        // checks pass.
        requireOnlyKeys(params, setOf("request_id", "theme", "context", "actions"))
        if (!isScreenOverlayAllowed()) {
            // Hiding is still accepted while the overlay is disabled; state is only recorded.
            if (action == "com.galnerio.client.DJOW_HIDE") {
                if (params.has("theme")) GalnerioDjowRegistry.theme = GalnerioDjowRegistry.normalizeTheme(params.getString("theme"))
                if (params.has("context")) GalnerioDjowRegistry.setContext(params.getJSONObject("context"))
                if (params.has("actions")) GalnerioDjowRegistry.setActions(params.getJSONArray("actions"))
                GalnerioDjowRegistry.visible = false
                return buildResponse(
                    command, requestId, startedAt, "ok", "hidden",
                    capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "disabled_by_policy")
                )
            }
            return buildResponse(
                command, requestId, startedAt, "error", "overlay_failed",
                capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "disabled_by_policy"),
                errorCode = "DJOW_OVERLAY_DISABLED_BY_POLICY"
            )
        }
        // Hiding needs no draw-over-apps permission. Show and toggle need
        // Settings.canDrawOverlays, otherwise the reply points the page to the overlay settings
        // screen.
        if (action != "com.galnerio.client.DJOW_HIDE" && !(isScreenOverlayAllowed() && Settings.canDrawOverlays(context))) {
            return buildResponse(
                command, requestId, startedAt, "permission_required", "overlay_permission_required",
                JSONObject()
                    .put("permission", "android.permission.SYSTEM_ALERT_WINDOW")
                    .put("settings_action", Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", "permission_required"),
                "OVERLAY_PERMISSION_REQUIRED"
            )
        }
        // The registry changes only after the permission checks pass, so a refused show leaves the
        // stored theme, context and actions unchanged.
        if (params.has("theme")) GalnerioDjowRegistry.theme = GalnerioDjowRegistry.normalizeTheme(params.getString("theme"))
        if (params.has("context")) GalnerioDjowRegistry.setContext(params.getJSONObject("context"))
        if (params.has("actions")) GalnerioDjowRegistry.setActions(params.getJSONArray("actions"))
        sendOverlayIntent(startedAt, action, command, requestId, params)
        // Names the operation for the pending envelope. Only the three actions that
        // dispatchCommand passes are mapped.
        val operation = when (action) {
            "com.galnerio.client.DJOW_SHOW" -> "show"
            "com.galnerio.client.DJOW_HIDE" -> "hide"
            "com.galnerio.client.DJOW_TOGGLE" -> "toggle"
            else -> throw IllegalArgumentException("DJOW_OVERLAY_ACTION_INVALID")
        }
        return buildPending(
            command, requestId, startedAt, "overlay_transition_pending",
            JSONObject().put("operation", operation),
            GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_overlay", null)
        )
    }

    /**
     * Starts the sensor summon service once the modes, the microphone permission and the sensors
     * are checked, in that order.
     */
    private fun startSummon(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id", "modes"))
        // An absent "modes" key means all three modes. A present JSON null is neither array nor
        // string, so it throws DJOW_SUMMON_MODES_INVALID.
        val raw = params.opt("modes") ?: "shake,rotation,microphone"
        val source = when (raw) {
            is JSONArray -> (0 until raw.length()).map {
                val value = raw.get(it)
                // Each array element must be a non-blank string, otherwise the whole command fails
                // through dispatchCommand's catch.
                if (value !is String || value.isBlank()) throw IllegalArgumentException("DJOW_SUMMON_MODES_INVALID")
                value
            }.joinToString(",")
            is String -> raw
            else -> throw IllegalArgumentException("DJOW_SUMMON_MODES_INVALID")
        }
        // Mixed input is normalized. For example, ["Shake", " rotation", "shake"] is joined,
        // split, trimmed, lowercased and de-duplicated to [shake, rotation]. An element such as
        // "shake,microphone" splits into two modes.
        val modes = source.split(",").map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.distinct()
        // A string of only commas or spaces leaves no modes and gets a rejected envelope instead
        // of an exception.
        if (modes.isEmpty() || modes.any { it !in setOf("shake", "rotation", "microphone") }) {
            return buildResponse(
                command, requestId, startedAt, "error", "summon_start_rejected",
                capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", null),
                errorCode = "DJOW_SUMMON_MODES_INVALID"
            )
        }
        // The microphone permission is checked only when that mode is asked for. The reply names
        // the missing permission so the page can request it.
        if ("microphone" in modes && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return buildResponse(
                command, requestId, startedAt, "permission_required", "microphone_permission_required",
                JSONObject().put("missing_permissions", JSONArray().put(Manifest.permission.RECORD_AUDIO)),
                GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", "permission_required"),
                "DJOW_RECORD_AUDIO_PERMISSION_REQUIRED"
            )
        }
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if ("shake" in modes && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            return buildResponse(
                command, requestId, startedAt, "unavailable", "summon_unavailable",
                JSONObject().put("mode", "shake"),
                GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", "unavailable"),
                "DJOW_SHAKE_SENSOR_UNAVAILABLE"
            )
        }
        // The rotation mode accepts either a gyroscope or a rotation-vector sensor. The shake mode
        // needs an accelerometer.
        if ("rotation" in modes && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null &&
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            return buildResponse(
                command, requestId, startedAt, "unavailable", "summon_unavailable",
                JSONObject().put("mode", "rotation"),
                GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", "unavailable"),
                "DJOW_ROTATION_SENSOR_UNAVAILABLE"
            )
        }
        // The service receives the modes as one comma-joined string in normalized order, and the
        // same order is echoed back in the envelope.
        val normalizedModes = modes.joinToString(",")
        val intent = Intent(context, GalnerioDjowSummonService::class.java)
            .setAction("com.galnerio.client.DJOW_SUMMON_START")
            .putExtra("request_id", requestId)
            .putExtra("command", command)
            .putExtra("modes", normalizedModes)
            .putExtra("started_at", startedAt)
        ContextCompat.startForegroundService(context, intent)
        return buildPending(
            command, requestId, startedAt, "summon_starting", JSONObject().put("modes", JSONArray(modes)),
            GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", "available")
        )
    }

    private fun stopSummon(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id"))
        val intent = Intent(context, GalnerioDjowSummonService::class.java)
            .setAction("com.galnerio.client.DJOW_SUMMON_STOP")
            .putExtra("request_id", requestId)
            .putExtra("command", command)
            .putExtra("started_at", startedAt)
        // A null from startService means no service was found to receive the stop. This becomes a
        // command_failed envelope with this code.
        if (context.startService(intent) == null) throw IllegalStateException("DJOW_SUMMON_SERVICE_STOP_FAILED")
        return buildPending(command, requestId, startedAt, "summon_stop_pending", capability = GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_sensor_summon", null))
    }

    /**
     * Reserves the single capture slot, arms a timeout, answers "permission requested" and then
     * asks the activity to show the system screen-capture consent.
     */
    private fun startContextCapture(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id", "mode", "raw_image_stored"))
        // The values must match exactly: mode must be the string "one_shot" and raw_image_stored
        // the boolean false. A string "false" is rejected.
        if (params.opt("mode") != "one_shot" || params.opt("raw_image_stored") != false) {
            throw IllegalArgumentException("DJOW_CONTEXT_PARAMS_INVALID")
        }
        // The pattern allows 1 to 160 characters, starting with a letter or digit and followed by
        // letters, digits, '.', '_', ':' or '-'. For example, "cap-1" passes and "-cap" fails.
        if (!requestIdPattern.matches(requestId)) throw IllegalArgumentException("DJOW_REQUEST_ID_INVALID")
        val capabilityState = GalnerioDjowRegistry.capabilityState(context, "djow_context_capture")
        if (capabilityState != "available") {
            return buildContextCaptureFailure(command, requestId, startedAt, "DJOW_CONTEXT_CAPTURE_PLATFORM_RESTRICTED", capabilityState)
        }
        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
            ?: return buildContextCaptureFailure(command, requestId, startedAt, "DJOW_CONTEXT_CAPTURE_PLATFORM_RESTRICTED", "platform_restricted")
        // If creating the consent intent throws, the failure is reported before anything is
        // reserved, so no cleanup is needed.
        val permissionIntent = runCatching { projectionManager.createScreenCaptureIntent() }.getOrElse {
            return buildContextCaptureFailure(command, requestId, startedAt, "DJOW_CONTEXT_CAPTURE_PERMISSION_REQUEST_FAILED", "available")
        }
        val request = ContextCaptureRequest(command, requestId, startedAt)
        // Lock order is this instance's lock, then GalnerioDjowRegistry.requestLock.
        // clearContextCapture takes requestLock only after releasing lock, so no path takes them
        // in reverse. Keep it that way when editing either block.
        synchronized(lock) {
            // A request already pending on this instance is refused before the registry is
            // consulted.
            if (pendingRequest != null) return buildContextCaptureFailure(command, requestId, startedAt, "DJOW_CONTEXT_CAPTURE_BUSY", "available")
            // Only one capture may be in flight across the registry.
            val reserved = synchronized(GalnerioDjowRegistry.requestLock) {
                if (GalnerioDjowRegistry.contextCaptureActive || GalnerioDjowRegistry.pendingRequestId != null) {
                    false
                } else {
                    GalnerioDjowRegistry.pendingRequestId = requestId
                    GalnerioDjowRegistry.contextCaptureActive = true
                    true
                }
            }
            // A busy registry is reported as DJOW_CONTEXT_CAPTURE_BUSY, and nothing local has
            // changed by this point.
            if (!reserved) return buildContextCaptureFailure(command, requestId, startedAt, "DJOW_CONTEXT_CAPTURE_BUSY", "available")
            pendingRequest = request
            // Any earlier timeout is cancelled, so that only the task for the new request can
            // fire.
            timeoutTask?.let(handler::removeCallbacks)
            val task = DjowTimeoutTask(this, 0)
            timeoutTask = task
            // After 60 000 ms on the main looper, an unanswered request is cleared and reported as
            // DJOW_CONTEXT_CAPTURE_PERMISSION_TIMED_OUT.
            handler.postDelayed(task, 60_000L)
        }
        // If the envelope cannot be built, the reservation and the timeout are released and the
        // exception goes on to dispatchCommand's catch.
        val response = runCatching {
            buildPending(
                command, requestId, startedAt, "context_capture_permission_requested",
                JSONObject().put("mode", "one_shot").put("raw_image_stored", false).put("raw_image_accessible", false),
                GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_context_capture", "available")
            )
        }.onFailure {
            clearContextCapture("DJOW_CONTEXT_CAPTURE_FAILED")
        }.getOrThrow()
        // The consent request is queued on the main looper rather than called directly, and it is
        // queued only after the reservation and the reply are in place.
        handler.post { activity.requestContextCapture(permissionIntent) }
        return response
    }

    private fun stopContextCaptureCommand(command: String, requestId: String, startedAt: Long, params: JSONObject): JSONObject {
        requireOnlyKeys(params, setOf("request_id"))
        // wasActive is read before clearing, so the reply tells whether anything was running.
        // Clearing runs, and the reply is "ok", even when nothing was.
        val wasActive = synchronized(lock) { pendingRequest != null || GalnerioDjowRegistry.contextCaptureActive }
        clearContextCapture("DJOW_CONTEXT_CAPTURE_STOPPED")
        return buildResponse(
            command, requestId, startedAt, "ok", "context_capture_stopped",
            JSONObject().put("was_active", wasActive).put("raw_image_stored", false).put("raw_image_accessible", false),
            GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_context_capture", null)
        )
    }

    fun isScreenOverlayAllowed(): Boolean =
        GalnerioDistributionPolicy.isAllowed(context, "screen_overlay")

    /**
     * Ends a capture, whether or not this instance owns it. The local slot is cleared under lock,
     * then the registry, the capture service and the consent are cleaned up outside lock.
     */
    fun clearContextCapture(errorCode: String) {
        val request = synchronized(lock) {
            val current = pendingRequest ?: return@synchronized null
            timeoutTask?.let(handler::removeCallbacks)
            timeoutTask = null
            pendingRequest = null
            current
        }
        // No local request: any registry reservation is consumed, the service is stopped and the
        // consent is cleaned up, but no failure event is sent because there is no command to
        // attribute it to.
        if (request == null) {
            val pendingId = synchronized(GalnerioDjowRegistry.requestLock) { GalnerioDjowRegistry.pendingRequestId }
            if (pendingId != null) GalnerioDjowRegistry.consumePendingRequest(pendingId)
            context.stopService(Intent(context, GalnerioContextCaptureService::class.java))
            activity.runOnUiThread { activity.cleanupPendingProjectionPermission() }
            return
        }
        // The returned flag tells whether this call consumed the registry reservation, and it
        // decides below whether a failure event is sent.
        val consumed = GalnerioDjowRegistry.consumePendingRequest(request.requestId)
        context.stopService(Intent(context, GalnerioContextCaptureService::class.java))
        // The projection consent is closed only while the request still waits for permission.
        if (request.phase == ContextCapturePhase.PERMISSION) {
            activity.runOnUiThread {
                activity.cleanupPendingProjectionPermission()
            }
        }
        // If another path already consumed the reservation, no failure event is sent, so the page
        // gets at most one terminal event per request from here.
        if (!consumed) return
        GalnerioDjowRegistry.dispatchEvent(context, buildContextCaptureFailure(
            request.command,
            request.requestId,
            request.startedAt,
            errorCode,
            GalnerioDjowRegistry.capabilityState(context, "djow_context_capture")
        ))
    }

    /**
     * Frees the local slot when a capture's own terminal event passes through the receiver.
     * Registry state is left as it is.
     */
    private fun clearPendingCaptureIfTerminal(payload: String) {
        val event = GalnerioSensoryWebBoundary.parseEvent(payload) ?: return
        if (
            event.optString("command") != "run:djow/context/capture/start" ||
            event.optString("event") !in setOf("context_captured", "context_capture_failed")
        ) return
        // optString yields an empty string for a missing id, which never matches a pending id
        // because ids are checked to be non-blank.
        val requestId = event.optString("request_id")
        synchronized(lock) {
            if (pendingRequest?.requestId != requestId) return
            timeoutTask?.let(handler::removeCallbacks)
            timeoutTask = null
            pendingRequest = null
        }
    }

    /**
     * Every capture failure states that no raw image was stored or accessible. The error code
     * appears both as the reason and as the envelope's error code.
     */
    private fun buildContextCaptureFailure(
        command: String,
        requestId: String,
        startedAt: Long,
        errorCode: String,
        capabilityState: String
    ): JSONObject = buildResponse(
        command, requestId, startedAt, "error", "context_capture_failed",
        JSONObject().put("reason", errorCode).put("raw_image_stored", false).put("raw_image_accessible", false),
        GalnerioDjowRegistry.buildCapabilityEntry(context, "djow_context_capture", capabilityState),
        errorCode
    )

    /**
     * Policy is checked again here, so no caller can start the overlay service while policy
     * forbids it. The throw becomes a command_failed envelope.
     */
    private fun sendOverlayIntent(startedAt: Long, action: String, command: String, requestId: String, params: JSONObject) {
        if (!isScreenOverlayAllowed()) throw IllegalStateException("DJOW_OVERLAY_DISABLED_BY_POLICY")
        val intent = Intent(context, GalnerioDjowOverlayService::class.java)
            .setAction(action)
            .putExtra("theme", GalnerioDjowRegistry.theme)
            .putExtra("params", params.toString())
            .putExtra("command", command)
            .putExtra("request_id", requestId)
            .putExtra("started_at", startedAt)
        // Updates and hide use a plain startService, and a null result counts as failure. Show and
        // toggle use startForegroundService.
        when (action) {
            "com.galnerio.client.DJOW_ACTIONS",
            "com.galnerio.client.DJOW_CONTEXT",
            "com.galnerio.client.DJOW_HIDE",
            "com.galnerio.client.DJOW_THEME" -> {
                if (context.startService(intent) == null) throw IllegalStateException("DJOW_OVERLAY_SERVICE_START_FAILED")
            }
            else -> ContextCompat.startForegroundService(context, intent)
        }
    }

    private fun buildPending(
        command: String,
        requestId: String,
        startedAt: Long,
        event: String,
        params: JSONObject = JSONObject(),
        capability: JSONObject? = null
    ) = buildEnvelope(context, "pending", event, command, requestId, maxOf(startedAt, System.currentTimeMillis()), params, capability, null)

    private fun buildResponse(
        command: String,
        requestId: String,
        startedAt: Long,
        status: String,
        event: String,
        params: JSONObject = JSONObject(),
        capability: JSONObject? = null,
        errorCode: String? = null
    ) = buildEnvelope(context, status, event, command, requestId, maxOf(startedAt, System.currentTimeMillis()), params, capability, errorCode)

    companion object {
        private val requestIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$")

        // Rejects any key outside the allowed set but does not require allowed keys to be present.
        // For example, {"request_id":"r1","foo":1} fails. Required values are enforced later by
        // getString, getJSONObject or getJSONArray.
        private fun requireOnlyKeys(params: JSONObject, allowed: Set<String>) {
            val unknown = params.keys().asSequence().filterNot(allowed::contains).toList()
            if (unknown.isNotEmpty()) throw IllegalArgumentException("DJOW_PARAMS_INVALID")
        }
    }
}
