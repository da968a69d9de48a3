package com.galnerio.client.runtime;

import android.graphics.ImageFormat;
import android.media.ToneGenerator;

import androidx.annotation.NonNull;

import java.util.Arrays;

/** Runnable that performs one of several deferred tasks, selected by {@code kind}. */
public final class TaskRunnable implements Runnable {
  /** Selects which task {@link #run()} performs. */
  public final int kind;
  /** Collaborator required by the selected task. */
  public final Object target;

  /** Pairs the task selector with its collaborator. */
  public TaskRunnable(int kind, @NonNull Object target) {
    this.kind = kind;
    this.target = target;
  }

  /** Runs the task selected by {@code kind}. */
  @Override
  public void run() {
    // Each case casts target to its own type. A kind paired with a different target fails with
    // ClassCastException.
    switch (kind) {
      case 7:
        ((GalnerioSandboxRunner) target).flushLogs();
        break;

      case 0:
        ((GalnerioAndroidRuntime.MediaStreamSession) target)
            .failSession("stream.error", "MEDIA_STREAM_START_TIMEOUT");
        break;

      // Runtime startup runs on this thread. Only the result is handed to the UI thread.
      case 1:
        // 1. Get the activity reference
        BootstrapActivity activityRef = (BootstrapActivity) target;

        // 2. Initialize the runtime
        Object startupResult = RuntimeBootstrap.startRuntime(activityRef.getApplication());

        // 3. Switch back to the main thread
        activityRef.runOnUiThread(new DispatchRunnable(0, activityRef, startupResult));
        break;

      case 2:
        ((WifiDirectPeerQuery) target).invoke();
        break;

      case 3:
        ((ToneGenerator) target).release();
        break;

      case 4:
        GalnerioAndroidRuntime activeRuntime = (GalnerioAndroidRuntime) target;
        // These three request codes are finished one by one, whether or not the activity started
        // them.
        for (int requestCode : Arrays.asList(
            GalnerioAndroidRuntime.FILE_PICKER_REQUEST,
            GalnerioAndroidRuntime.DIR_PICKER_REQUEST,
            GalnerioAndroidRuntime.SAVE_AS_REQUEST)) {
          try {
            activeRuntime.activity.finishActivity(requestCode);
          } catch (Throwable ignored) {
            // Failures are ignored so the remaining request codes are still finished.
          }
        }
        break;

      case 5:
        GalnerioCameraFrameProbe probe = (GalnerioCameraFrameProbe) target;
        // Timeout outcome: it reports the probe's requested size and YUV_420_888, because no frame
        // was measured.
        probe.finish(new GalnerioCameraFrameProbe.Outcome(
            false,
            probe.width,
            probe.height,
            ImageFormat.YUV_420_888,
            "CAMERA_PROBE_TIMEOUT",
            16));
        break;

      case 6:
        ((GalnerioContextCaptureService) target).stopCapture(
            "DJOW_CONTEXT_CAPTURE_TIMED_OUT", true);
        break;

      case 8:
        ((GalnerioTamaigotOverlayService) target).stopService();
        break;

      // Every kind outside 0 to 8 lands here.
      default:
        ((OutputMessageActivity) target).finish();
        break;
    }
  }
}
