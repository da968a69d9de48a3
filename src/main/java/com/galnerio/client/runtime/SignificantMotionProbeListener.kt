package com.galnerio.client.runtime

import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * One-shot listener for a significant-motion trigger. Every path below ends through finishMotion
 * with the shared settled flag, so a trigger and any competing finish report only once.
 */
internal class SignificantMotionProbeListener(
    private val startedAtMillis: Long,
    private val sensor: Sensor,
    private val owner: GalnerioAndroidDiagnostics,
    private val stopHandle: Ref.ObjectRef<Runnable>,
    private val probeId: String,
    private val operationId: String,
    private val sessionId: String,
    private val target: String,
    private val settled: AtomicBoolean,
) : TriggerEventListener() {
    override fun onTrigger(event: TriggerEvent) {
        // The permissions looked up for "significant.motion" feed into candidate normalization.
        val requiredPermissions = SelfPermissionChecker.requiredPermissions("significant.motion")
        // There are three outcomes. If normalization throws, the result is NORMALIZATION_FAILED. A
        // null candidate gives CANDIDATE_REJECTED. Anything else is an ok result carrying the
        // candidate. Quality and reliability are fixed at 1.0 because the trigger itself fired.
        val candidate =
            GalnerioAndroidDiagnostics.normalizeCandidate(
                id = probeId,
                kind = "significant_motion",
                quality = 1.0,
                reliability = 1.0,
                requiredPermissions = requiredPermissions,
            ).getOrElse { error ->
                GalnerioAndroidDiagnostics.finishMotion(
                    settled = settled,
                    owner = owner,
                    probeId = probeId,
                    operationId = operationId,
                    sessionId = sessionId,
                    startedAtMillis = startedAtMillis,
                    target = target,
                    stopHandle = stopHandle,
                    sensor = sensor,
                    result =
                        GalnerioAndroidDiagnostics.buildResult(
                            operationId = operationId,
                            sessionId = sessionId,
                            startedAtMillis = startedAtMillis,
                            status = "error",
                            candidate = true,
                            permissionState = "not_required",
                            payload = JSONObject().put("target", target),
                            error = "SIGNIFICANT_MOTION_NORMALIZATION_FAILED",
                        ),
                )
                // getOrElse is inline, so this return leaves onTrigger itself. Without it, the
                // null check and the success path would also run after the error was reported.
                return
            }
        // Normalization ran without error but produced no candidate, so this is reported
        // separately from a thrown failure.
        if (candidate == null) {
            GalnerioAndroidDiagnostics.finishMotion(
                settled = settled,
                owner = owner,
                probeId = probeId,
                operationId = operationId,
                sessionId = sessionId,
                startedAtMillis = startedAtMillis,
                target = target,
                stopHandle = stopHandle,
                sensor = sensor,
                result =
                    GalnerioAndroidDiagnostics.buildResult(
                        operationId = operationId,
                        sessionId = sessionId,
                        startedAtMillis = startedAtMillis,
                        status = "error",
                        candidate = true,
                        permissionState = "not_required",
                        payload = JSONObject().put("target", target),
                        error = "SIGNIFICANT_MOTION_CANDIDATE_REJECTED",
                    ),
            )
            return
        }
        // The success payload carries the sensor name and the normalized candidate alongside the
        // target.
        GalnerioAndroidDiagnostics.finishMotion(
            settled = settled,
            owner = owner,
            probeId = probeId,
            operationId = operationId,
            sessionId = sessionId,
            startedAtMillis = startedAtMillis,
            target = target,
            stopHandle = stopHandle,
            sensor = sensor,
            result =
                GalnerioAndroidDiagnostics.buildResult(
                    operationId = operationId,
                    sessionId = sessionId,
                    startedAtMillis = startedAtMillis,
                    status = "ok",
                    candidate = true,
                    permissionState = "not_required",
                    payload =
                        JSONObject()
                            .put("target", target)
                            .put("sensor_name", sensor.name)
                            .put("candidate_accepted", true)
                            .put("candidate", candidate),
                ),
        )
    }
}
