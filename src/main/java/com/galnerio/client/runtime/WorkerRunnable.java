package com.galnerio.client.runtime;

import android.media.AudioRecord;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Runnable for the audio capture loops and deferred JavaScript evaluation,
 * selected by {@code kind}.
 */
public final class WorkerRunnable implements Runnable {
  /** Selects which worker {@link #run()} performs. */
  public final int kind;
  /** Session, service or web view that owns the work. */
  public final Object owner;
  /** Audio recorder to read from, or the script to evaluate. */
  public final Object payload;
  /** Buffer size in bytes for the audio loops, or the callback id for script evaluation. */
  public final int bufferSize;

  /** Binds an audio loop to its owner and recorder. */
  public WorkerRunnable(int bufferSize, @NonNull Object owner,
      @NonNull AudioRecord payload, int kind) {
    this.kind = kind;
    this.bufferSize = bufferSize;
    this.owner = owner;
    this.payload = payload;
  }

  /** Evaluates a script on the web view and reports the result under the given id. */
  public WorkerRunnable(RustWebView webView, String script, int callbackId) {
    this.kind = 2;
    this.owner = webView;
    this.payload = script;
    this.bufferSize = callbackId;
  }

  /** Runs the selected worker until its owner requests a stop. */
  @Override
  public void run() {
    try {
      switch (kind) {
        case 1:
          GalnerioDjowSummonService summonService =
              (GalnerioDjowSummonService) owner;
          AudioRecord record = (AudioRecord) payload;
          // bufferSize is in bytes and each sample is two bytes. For example 3200 bytes gives 1600
          // samples, and an odd size drops the last byte.
          short[] samples = new short[bufferSize / 2];
          try {
            while (summonService.microphoneActive) {
              int read = record.read(samples, 0, samples.length);
              // A negative result is an AudioRecord error code. It is appended to the message, for
              // example "DJOW_MICROPHONE_READ_FAILED_-3".
              if (read < 0) {
                throw new IllegalStateException(
                    "DJOW_MICROPHONE_READ_FAILED_" + read);
              }
              if (read == 0) continue;
              int peak = 0;
              for (int i = 0; i < read; i += 1) {
                // Computed in int, so abs(-32768) is 32768 without overflow. The level is peak /
                // 32767, so it can reach slightly above 1.0.
                peak = Math.max(peak, Math.abs((int) samples[i]));
              }
              summonService.handleSensorSignal(
                  "microphone", (double) peak / Short.MAX_VALUE);
            }
          } catch (Exception failure) {
            // A failure after microphoneActive was cleared counts as a stop and is not reported.
            if (summonService.microphoneActive) {
              String reason = failure.getMessage();
              summonService.reportSummonFailure(
                  reason != null ? reason : "DJOW_MICROPHONE_FAILED");
            }
          } finally {
            ArrayList<Throwable> failures = new ArrayList<>();
            // stop() runs only while recording, and release() always runs. Each failure is
            // collected so one does not skip the other.
            if (record.getRecordingState()
                == AudioRecord.RECORDSTATE_RECORDING) {
              try {
                record.stop();
              } catch (Throwable failure) {
                failures.add(failure);
              }
            }
            try {
              record.release();
            } catch (Throwable failure) {
              failures.add(failure);
            }
            summonService.microphoneError =
                GalnerioDjowSummonService.combineFailures(
                    "DJOW_MICROPHONE_THREAD_CLEANUP_FAILED", failures);
            // Cleared only if this recorder is still the current one, so a newer recorder is not
            // dropped.
            if (summonService.audioRecord == record) {
              summonService.audioRecord = null;
            }
          }
          return;

        case 0:
          GalnerioAndroidRuntime.MediaStreamSession audioSession =
              (GalnerioAndroidRuntime.MediaStreamSession) owner;
          AudioRecord audioRecord = (AudioRecord) payload;
          byte[] buffer = new byte[bufferSize];
          // The loop ends when the session goes inactive or its recorder is replaced.
          while (audioSession.active && audioSession.audioRecord == audioRecord) {
            // Block while paused, as long as this recorder is still the session's.
            synchronized (audioSession.stateLock) {
              while (audioSession.active && audioSession.paused
                  && audioSession.audioRecord == audioRecord) {
                try {
                  // wait() releases stateLock. Whoever changes active, paused or audioRecord must
                  // notify on stateLock, or this thread stays parked.
                  audioSession.stateLock.wait();
                } catch (InterruptedException interrupted) {
                  // Restores the interrupt flag before failing the session.
                  Thread.currentThread().interrupt();
                  if (audioSession.active) {
                    audioSession.failSession("audio.error", "AUDIO_WORKER_INTERRUPTED");
                  }
                  return;
                }
              }
            }
            if (!audioSession.active
                || audioSession.audioRecord != audioRecord) break;

            // Starts at -1, so a read that throws is handled as a failure.
            int bytesRead = -1;
            try {
              bytesRead = audioRecord.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
            } catch (Exception failure) {
              // A failed read is handled below as a negative result.
            }
            if (bytesRead >= 0) {
              // Chunks read while paused are discarded.
              if (bytesRead == 0 || audioSession.paused) continue;
              // The swap succeeds only once, so the microphone is marked started on the first
              // delivered chunk.
              if (audioSession.errorCount.compareAndSet(0, 1)) {
                audioSession.markSourceStarted("microphone");
              }
              int audioChunkIndex = audioSession.audioChunkCount.incrementAndGet();
              audioSession.emitEvent("audio.chunk", audioSession.describeSession()
                  .put("audio_chunk_index", audioChunkIndex)
                  .put("bytes", bytesRead)
                  .put("sample_rate", 16000)
                  .put("channels", 1)
                  .put("raw_stored", false));
              continue;
            }
            // A failed read during a pause loops back to wait instead of failing the session.
            if (!audioSession.paused) {
              audioSession.failSession(
                  "audio.error", "AUDIO_READ_FAILED_" + bytesRead);
              break;
            }
          }
          return;

        default:
          RustWebView wv = (RustWebView) owner;
          String js = (String) payload;
          int id = bufferSize;
          // Evaluation is asynchronous. The result reaches EvalDispatchCallback with the same id,
          // and WebView calls must be made on the UI thread.
          wv.evaluateJavascript(js,
              new EvalDispatchCallback(wv, id));
          return;
      }
    } catch (Throwable thrown) {
      // Checked exceptions such as JSONException propagate unwrapped.
      throw rethrow(thrown);
    }
  }

  /** Rethrows checked exceptions without wrapping them. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
