/*
 * Turns the state gathered during a sensor probe into its final diagnostic result. The listener,
 * sample count and sensor value reach this task through shared Kotlin Ref holders, so it reads
 * whatever they hold when it runs. It derives a confidence and a signal name from the sensor type,
 * normalizes a candidate, closes the native sentinel session, then reports one outcome in priority
 * order: candidate failure, then close failure, then success.
 */
package com.galnerio.client.runtime;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.Collections;
import java.util.Objects;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Ends a sensor probe. It unregisters the listener, closes the sentinel session and emits exactly
 * one "galnerio:diagnostic" result, unless an exception escapes.
 */
public final class SensorProbeTask
implements Runnable {
    public final GalnerioAndroidDiagnostics diagnostics;
    /**
     * Its element is cast to SensorEventListener when unregistering.
     */
    public final Ref.ObjectRef listenerHolder;
    public final String sensorType;
    /**
     * Sample count; zero skips candidate normalization and produces the no-samples error.
     */
    public final Ref.IntRef sampleHolder;
    public final String sessionId;
    /**
     * Double value passed to normalizeCandidate when there were samples.
     */
    public final Ref.DoubleRef eventHolder;
    public final String requestId;
    public final String correlationId;
    public final long startTimeMillis;
    public final Sensor sensor;

    public SensorProbeTask(GalnerioAndroidDiagnostics diagnostics, Ref.ObjectRef listenerHolder, String sensorType, Ref.IntRef sampleHolder, String sessionId, Ref.DoubleRef eventHolder, String requestId, String correlationId, long startTimeMillis, Sensor sensor) {
        this.diagnostics = diagnostics;
        this.listenerHolder = listenerHolder;
        this.sensorType = sensorType;
        this.sampleHolder = sampleHolder;
        this.sessionId = sessionId;
        this.eventHolder = eventHolder;
        this.requestId = requestId;
        this.correlationId = correlationId;
        this.startTimeMillis = startTimeMillis;
        this.sensor = sensor;
    }

    @Override
    public final void run() {
        try {
            GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
            SensorManager sensorManager = diagnostics.sensorManager;
            // After this, the listener gets no more callbacks from the sensor manager.
            sensorManager.unregisterListener((SensorEventListener)this.listenerHolder.element);
            String sensorType = this.sensorType;
            // String switch on the sensor type: base confidence per target.
            int hashCode = sensorType.hashCode();
            double confidence;
            // The hash comparison only pre-selects a branch and equals confirms it, so a colliding
            // or unknown type gets 0.0. For example, "gyro" gives 0.9 and "light" gives 0.0.
            if (hashCode != -146406108) {
                if (hashCode != 3188399) {
                    if (hashCode == 697872463 && sensorType.equals("accelerometer")) {
                        confidence = 0.86;
                    } else {
                        confidence = 0.0;
                    }
                } else if (sensorType.equals("gyro")) {
                    confidence = 0.9;
                } else {
                    confidence = 0.0;
                }
            } else if (sensorType.equals("rotation_vector")) {
                confidence = 0.84;
            } else {
                confidence = 0.0;
            }
            // The same dispatch maps the type to a signal name; an unknown type gets "", which is
            // still passed on as a one-element set.
            int signalHashCode = sensorType.hashCode();
            String signal;
            if (signalHashCode != -146406108) {
                if (signalHashCode != 3188399) {
                    if (signalHashCode == 697872463 && sensorType.equals("accelerometer")) {
                        signal = "accelerometer.motion";
                    } else {
                        signal = "";
                    }
                } else if (sensorType.equals("gyro")) {
                    signal = "gyro.rotation";
                } else {
                    signal = "";
                }
            } else if (sensorType.equals("rotation_vector")) {
                signal = "rotation.vector";
            } else {
                signal = "";
            }
            Ref.IntRef sampleHolder = this.sampleHolder;
            int sampleCount = sampleHolder.element;
            String sessionId = this.sessionId;
            String noSamples = "SENSOR_PROBE_NO_SAMPLES";
            Object candidateResult;
            // No samples produce a synthetic failure whose message is the code string, so it can
            // be told apart from normalization failures below.
            if (sampleCount == 0) {
                candidateResult = ResultKt.createFailure(new IllegalStateException("SENSOR_PROBE_NO_SAMPLES"));
            } else {
                // The return is handled below as either a Result.Failure or a JSONObject, which
                // may be null.
                candidateResult = GalnerioAndroidDiagnostics.normalizeCandidate(sessionId, sensorType, this.eventHolder.element, confidence, Collections.singleton(signal));
            }
            // The session is closed on every path that reaches this point, including when there
            // were no samples.
            Object closeResult = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionId);
            boolean closeFailed = closeResult instanceof Result.Failure;
            // A close failure is recorded at once, but it is reported to the caller only if the
            // candidate step succeeded.
            if (closeFailed) {
                Throwable closeError = (closeResult instanceof Result.Failure ? ((Result.Failure) closeResult).exception : null);
                GalnerioCrashVault.record("sensor_probe.close_session",
                        closeError == null ? new IllegalStateException("SENSOR_PROBE_SESSION_CLOSE_FAILED") : closeError, false);
            }
            boolean candidateFailed = candidateResult instanceof Result.Failure;
            String requestId = this.requestId;
            String correlationId = this.correlationId;
            long startTimeMillis = this.startTimeMillis;
            // Candidate failure takes priority over close failure, so a single event is emitted.
            if (candidateFailed) {
                JSONObject details = new JSONObject().put("target", sensorType).put("sample_count", sampleHolder.element);
                Throwable candidateError = (candidateResult instanceof Result.Failure ? ((Result.Failure) candidateResult).exception : null);
                // Only a failure whose message is exactly SENSOR_PROBE_NO_SAMPLES keeps that code;
                // any other message becomes SENSOR_PROBE_NORMALIZATION_FAILED. Zero samples
                // therefore report NO_SAMPLES.
                diagnostics.emitEvent("galnerio:diagnostic",
                        GalnerioAndroidDiagnostics.buildResult(requestId, correlationId, startTimeMillis, "error", true, "not_required", details,
                        !Objects.equals(candidateError != null ? candidateError.getMessage() : null, "SENSOR_PROBE_NO_SAMPLES")
                        ? "SENSOR_PROBE_NORMALIZATION_FAILED" : noSamples), null);
                return;
            }
            // Reached only when the candidate succeeded, so a close failure turns an otherwise
            // good probe into an error.
            if (closeFailed) {
                JSONObject details = new JSONObject().put("target", sensorType).put("sample_count", sampleHolder.element);
                diagnostics.emitEvent("galnerio:diagnostic",
                        GalnerioAndroidDiagnostics.buildResult(requestId, correlationId, startTimeMillis, "error", true, "not_required", details,
                        "SENSOR_PROBE_SESSION_CLOSE_FAILED"), null);
                return;
            }
            // A null candidate still reports status "ok", with candidate_accepted false and a JSON
            // null candidate.
            JSONObject candidate = (JSONObject)candidateResult;
            JSONObject details = new JSONObject().put("target", sensorType).put("sensor_name", this.sensor.getName()).put("sample_count", sampleHolder.element)
                    .put("candidate_accepted", candidate != null).put("candidate", candidate == null ? JSONObject.NULL : candidate);
            diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(requestId, correlationId, startTimeMillis, "ok", true, "not_required", details, null),
                    null);
        }
        catch (Throwable thrown) {
            // Rethrows any throwable, including JSONException, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked JSON exceptions escape Runnable.run unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the unchecked cast lets a checked exception leave run.
        throw (T) thrown;
    }
}
