/*
 * Opens the microphone at 16 kHz, reads for 700 ms while tracking the peak amplitude, turns that
 * peak into a normalized candidate and emits one galnerio:diagnostic event. Probe failures raised
 * as exceptions become an error result whose code is kept only if it is one of the probe's own.
 * After the result is built, cleanup stops and releases the recorder and closes the sentinel
 * session, recording each failure to the crash vault. A failed cleanup downgrades an ok result to
 * error. Anything that escapes the inner catch still triggers the same cleanup and a generic
 * failure event before it is rethrown.
 */
package com.galnerio.client.runtime;

import android.media.AudioRecord;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;

import org.json.JSONObject;

/** Records a short microphone sample and reports the peak level as a diagnostic result. */
public final class MicrophoneProbeTask implements Runnable {
    /**
     * Receives the single diagnostic event this task emits.
     */
    public final GalnerioAndroidDiagnostics diagnostics;
    /**
     * Passed through to every buildResult call.
     */
    public final long startedAt;
    public final String command;
    public final String requestId;
    /**
     * Used to normalize the candidate and closed on every path, whether or not the probe succeeds.
     */
    public final String sessionId;

    public MicrophoneProbeTask(GalnerioAndroidDiagnostics diagnostics, String sessionId, String command, String requestId, long startedAt) {
        this.diagnostics = diagnostics;
        this.sessionId = sessionId;
        this.command = command;
        this.requestId = requestId;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        try {
            AudioRecord audioRecord = null;
            JSONObject result;
            try {
                try {
                    // 16 is AudioFormat.CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT; a
                    // non-positive size means the device rejects this configuration.
                    int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                    if (minBufferSize <= 0) {
                        throw new IllegalStateException("AUDIO_BUFFER_UNAVAILABLE");
                    }
                    // At least 2048; the same number sizes the sample array and each read request.
                    int bufferSize = Math.max(minBufferSize, 2048);
                    // Source 1 is MediaRecorder.AudioSource.MIC.
                    audioRecord = new AudioRecord(1, 16000, 16, 2, bufferSize);
                    // 1 is AudioRecord.STATE_INITIALIZED; the constructor can return an unusable
                    // object instead of throwing.
                    if (audioRecord.getState() != 1) {
                        throw new IllegalStateException("MICROPHONE_INITIALIZATION_FAILED");
                    }
                    short[] samples = new short[bufferSize];
                    audioRecord.startRecording();
                    // 3 is RECORDSTATE_RECORDING; cleanup uses the same check to decide whether
                    // stop is needed.
                    if (audioRecord.getRecordingState() != 3) {
                        throw new IllegalStateException("MICROPHONE_RECORDING_START_FAILED");
                    }
                    // read for 700 ms, keeping the loudest absolute amplitude
                    long deadline = System.currentTimeMillis() + 700L;
                    int peak = 0;
                    int samplesRead = 0;
                    // The clock is checked only between reads, so a blocking read can stretch the
                    // probe past 700 ms.
                    while (System.currentTimeMillis() < deadline) {
                        int read = audioRecord.read(samples, 0, bufferSize);
                        // Negative counts are error codes; zero just means nothing arrived yet and
                        // the loop retries.
                        if (read < 0) {
                            throw new IllegalStateException("MICROPHONE_READ_FAILED");
                        }
                        if (read > 0) {
                            samplesRead += read;
                            for (int i = 0; i < read; i++) {
                                // The short is widened to int before abs, so -32768 becomes 32768
                                // without overflow and peak stays within 0 to 32768.
                                peak = Math.max(peak, Math.abs(samples[i]));
                            }
                        }
                    }
                    if (samplesRead == 0) {
                        throw new IllegalStateException("MICROPHONE_NO_SAMPLES");
                    }
                    // Scales to 0.0 to 1.0; for example, a peak of 16384 gives 0.5.
                    double level = (double) peak / 32768.0;
                    Set soundTags = Collections.singleton("audio.sound");
                    Object normalized = GalnerioAndroidDiagnostics.normalizeCandidate(this.sessionId, "microphone", level, 0.85, soundTags);
                    if (normalized instanceof Result.Failure) {
                        throw new IllegalStateException("MICROPHONE_PROBE_NORMALIZATION_FAILED");
                    }
                    // A null candidate still counts as an ok probe; it only sets
                    // candidate_accepted false and candidate to JSON null.
                    JSONObject candidate = (JSONObject) normalized;
                    JSONObject details = new JSONObject().put("target", "microphone").put("sample_reads", samplesRead).put("candidate_accepted", candidate != null);
                    details = details.put("candidate", candidate != null ? candidate : JSONObject.NULL);
                    result = GalnerioAndroidDiagnostics.buildResult(this.command, this.requestId, this.startedAt, "ok", true, "granted", details, null);
                } catch (Exception e) {
                    // only the probe's own failure codes are reported as such
                    String message = e.getMessage();
                    // For example, MICROPHONE_READ_FAILED is kept, while a SecurityException or a
                    // null message becomes MICROPHONE_PROBE_FAILED.
                    if (message != null) {
                        if (!ArraysKt.toSet(new String[]{"AUDIO_BUFFER_UNAVAILABLE", "MICROPHONE_INITIALIZATION_FAILED", "MICROPHONE_RECORDING_START_FAILED", "MICROPHONE_READ_FAILED", "MICROPHONE_NO_SAMPLES", "MICROPHONE_PROBE_NORMALIZATION_FAILED"}).contains(message)) {
                            message = null;
                        }
                        if (message == null) {
                            message = "MICROPHONE_PROBE_FAILED";
                        }
                    } else {
                        message = "MICROPHONE_PROBE_FAILED";
                    }
                    JSONObject details = new JSONObject().put("target", "microphone");
                    result = GalnerioAndroidDiagnostics.buildResult(this.command, this.requestId, this.startedAt, "error", true, "granted", details, message);
                }
            } catch (Throwable fatal) {
                // Null when construction never happened, such as after AUDIO_BUFFER_UNAVAILABLE.
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == 3) {
                        Object stopResult;
                        try {
                            audioRecord.stop();
                            stopResult = Unit.INSTANCE;
                        } catch (Throwable t) {
                            stopResult = ResultKt.createFailure(t);
                        }
                        Throwable stopFailure = (stopResult instanceof Result.Failure ? ((Result.Failure) stopResult).exception : null);
                        if (stopFailure != null) {
                            GalnerioCrashVault.record("microphone_probe.stop", stopFailure, false);
                        }
                    }
                    Object releaseResult;
                    try {
                        audioRecord.release();
                        releaseResult = Unit.INSTANCE;
                    } catch (Throwable t) {
                        releaseResult = ResultKt.createFailure(t);
                    }
                    Throwable releaseFailure = (releaseResult instanceof Result.Failure ? ((Result.Failure) releaseResult).exception : null);
                    if (releaseFailure != null) {
                        GalnerioCrashVault.record("microphone_probe.release", releaseFailure, false);
                    }
                }
                // The session is closed even on this path so it never stays open after a fatal
                // failure.
                Object closeResult = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(this.sessionId);
                if (closeResult instanceof Result.Failure) {
                    Throwable closeFailure = (closeResult instanceof Result.Failure ? ((Result.Failure) closeResult).exception : null);
                    GalnerioCrashVault.record("microphone_probe.close_session", closeFailure == null ? new IllegalStateException("MICROPHONE_PROBE_SESSION_CLOSE_FAILED") : closeFailure, false);
                }
                // The listener gets a generic failure event before the throwable propagates, so
                // every run emits an event.
                this.diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(this.command, this.requestId, this.startedAt, "error", true, "granted", new JSONObject().put("target", "microphone"), "MICROPHONE_PROBE_FAILED"), null);
                throw fatal;
            }

            // Each cleanup step is tried on its own, so a failed stop still lets release and
            // session close run.
            boolean cleanupFailed = false;
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == 3) {
                    Object stopResult;
                    try {
                        audioRecord.stop();
                        stopResult = Unit.INSTANCE;
                    } catch (Throwable t) {
                        stopResult = ResultKt.createFailure(t);
                    }
                    Throwable stopFailure = (stopResult instanceof Result.Failure ? ((Result.Failure) stopResult).exception : null);
                    if (stopFailure != null) {
                        GalnerioCrashVault.record("microphone_probe.stop", stopFailure, false);
                        cleanupFailed = true;
                    }
                }
                Object releaseResult;
                try {
                    audioRecord.release();
                    releaseResult = Unit.INSTANCE;
                } catch (Throwable t) {
                    releaseResult = ResultKt.createFailure(t);
                }
                Throwable releaseFailure = (releaseResult instanceof Result.Failure ? ((Result.Failure) releaseResult).exception : null);
                if (releaseFailure != null) {
                    GalnerioCrashVault.record("microphone_probe.release", releaseFailure, false);
                    cleanupFailed = true;
                }
            }
            Object closeResult = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(this.sessionId);
            if (closeResult instanceof Result.Failure) {
                Throwable closeFailure = (closeResult instanceof Result.Failure ? ((Result.Failure) closeResult).exception : null);
                // A failure without an exception is recorded as an IllegalStateException carrying
                // MICROPHONE_PROBE_SESSION_CLOSE_FAILED, so the vault always receives a throwable.
                GalnerioCrashVault.record("microphone_probe.close_session", closeFailure == null ? new IllegalStateException("MICROPHONE_PROBE_SESSION_CLOSE_FAILED") : closeFailure, false);
                cleanupFailed = true;
            }
            // a successful probe is downgraded when releasing the microphone or session failed
            if (cleanupFailed && Objects.equals(result.optString("status"), "ok")) {
                // The new result drops sample_reads and candidate; a result that is already an
                // error keeps its own code.
                result = GalnerioAndroidDiagnostics.buildResult(this.command, this.requestId, this.startedAt, "error", true, "granted", new JSONObject().put("target", "microphone"), "MICROPHONE_PROBE_CLEANUP_FAILED");
            }
            this.diagnostics.emitEvent("galnerio:diagnostic", result, null);
        } catch (Throwable thrown) {
            // Lets checked exceptions leave run unwrapped through the generic rethrow helper.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
