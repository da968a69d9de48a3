/*
 * Settles a significant-motion probe when the one-shot trigger fires, by normalizing a fixed
 * candidate and passing exactly one of three results to finishSignificantMotion. The candidate is
 * built from the probe id, the type significant_motion and fixed numeric arguments, so the outcome
 * depends only on what normalizeCandidate returns, never on the event's readings. Each path hands
 * over the same settled flag, stop handle and sensor, so finishing the probe is left to that
 * shared method. The permission field is reported as not_required on every path.
 */
package com.galnerio.client.runtime

import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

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
        // Only the "significant.motion" source is accepted when the candidate is normalized.
        val allowedSources = setOf("significant.motion")
        val normalized =
            GalnerioAndroidDiagnostics.normalizeCandidate(
                probeId,
                "significant_motion",
                1.0,
                1.0,
                allowedSources,
            )
        // A success is the candidate object or null; any other value is the Result.Failure.
        if (normalized != null && normalized !is JSONObject) {
                // A normalization failure is reported as SIGNIFICANT_MOTION_NORMALIZATION_FAILED,
                // with only the target in the payload.
                GalnerioAndroidDiagnostics.finishSignificantMotion(
                    settled,
                    owner,
                    probeId,
                    operationId,
                    sessionId,
                    startedAtMillis,
                    target,
                    stopHandle,
                    sensor,
                        GalnerioAndroidDiagnostics.buildResult(
                            operationId,
                            sessionId,
                            startedAtMillis,
                            "error",
                            true,
                            "not_required",
                            JSONObject().put("target", target),
                            "SIGNIFICANT_MOTION_NORMALIZATION_FAILED",
                        ),
                )
                // Without this return, the null check and the success path would also run after
                // the error was reported.
                return
            }
        // With every other type excluded above, this cast cannot fail, and null means
        // normalizeCandidate declined the candidate.
        val candidate = normalized as JSONObject?
        if (candidate == null) {
            // A rejected candidate gets its own error code, distinct from a normalization failure,
            // so callers can tell the two apart.
            GalnerioAndroidDiagnostics.finishSignificantMotion(
                settled,
                owner,
                probeId,
                operationId,
                sessionId,
                startedAtMillis,
                target,
                stopHandle,
                sensor,
                    GalnerioAndroidDiagnostics.buildResult(
                        operationId,
                        sessionId,
                        startedAtMillis,
                        "error",
                        true,
                        "not_required",
                        JSONObject().put("target", target),
                        "SIGNIFICANT_MOTION_CANDIDATE_REJECTED",
                    ),
            )
            return
        }
        // On acceptance the result is ok and embeds the sensor's name and the normalized candidate
        // object under "candidate".
        GalnerioAndroidDiagnostics.finishSignificantMotion(
            settled,
            owner,
            probeId,
            operationId,
            sessionId,
            startedAtMillis,
            target,
            stopHandle,
            sensor,
                GalnerioAndroidDiagnostics.buildResult(
                    operationId,
                    sessionId,
                    startedAtMillis,
                    "ok",
                    true,
                    "not_required",
                        JSONObject()
                            .put("target", target)
                            .put("sensor_name", sensor.name)
                            .put("candidate_accepted", true)
                            .put("candidate", candidate),
                    null,
                ),
        )
    }
}
