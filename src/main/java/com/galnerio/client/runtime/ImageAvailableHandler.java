/*
 * Routes ImageReader frame callbacks by kind. A value of 0 goes to a media stream session that
 * emits one event per frame. A value of 1 goes to a context capture service that reduces one frame
 * to metadata and dispatches it once. Any other value goes to a camera probe that records one
 * frame's size and format. Each branch takes only the latest image and releases it before
 * returning, and throwables escape unwrapped through rethrow.
 */
package com.galnerio.client.runtime;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * target must match the type that kind selects; otherwise the cast throws ClassCastException.
 */
public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

  public final int kind;
  public final Object target;

  public ImageAvailableHandler(int kind, @NonNull Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    try {
      switch (kind) {
        case 0:
          GalnerioAndroidRuntime.MediaStreamSession session =
              (GalnerioAndroidRuntime.MediaStreamSession) target;
          // acquireLatestImage discards older queued frames and returns null when none is ready.
          Image image = reader.acquireLatestImage();
          if (image == null) return;
          try {
            // Frames arriving while the session is inactive or paused are dropped, and the finally
            // block still closes them.
            if (!session.active || session.paused) return;
            // The counter moves from 0 to 1 on the first frame even when the recorder condition
            // fails, so only that first frame can mark the camera source started.
            if (session.cameraFrameCount.compareAndSet(0, 1)
                && (!session.recordingEnabled || session.recorderStarted)) {
              session.markSourceStarted("camera");
            }
            int frameIndex = session.frameCount.incrementAndGet();
            session.emitEvent("camera.frame", session.describeSession()
                .put("frame_index", frameIndex)
                .put("width", image.getWidth())
                .put("height", image.getHeight())
                .put("format", image.getFormat())
                .put("raw_stored", session.recordingEnabled));
          } catch (Exception error) {
            // Failures while building the event are reported as camera.error, using the
            // exception's simple class name when it has no message.
            String message = error.getMessage();
            session.emitError("camera.error",
                message != null ? message : error.getClass().getSimpleName());
          } finally {
            // Closing returns the buffer to the reader; held images count against its maxImages
            // limit.
            image.close();
          }
          return;

        case 1:
          GalnerioContextCaptureService service =
              (GalnerioContextCaptureService) target;
          @Nullable Image firstFrame;
          try {
            // Any acquisition failure is treated the same as no frame being available.
            firstFrame = reader.acquireLatestImage();
          } catch (Throwable failure) {
            firstFrame = null;
          }
          if (firstFrame == null) return;
          // Only the first callback that flips stopRequested proceeds; later frames are released
          // and ignored.
          if (!service.stopRequested.compareAndSet(false, true)) {
            GalnerioContextCaptureService.releaseImage(firstFrame);
            return;
          }

          @Nullable GalnerioContextCaptureService.CaptureMetadata metadata = null;
          try {
            // The frame is released in finally before metadata is used, so only derived values
            // outlive it.
            metadata = GalnerioContextCaptureService.buildMetadata(firstFrame);
          } catch (Exception failure) {
            metadata = null;
          } finally {
            GalnerioContextCaptureService.releaseImage(firstFrame);
          }
          if (metadata == null) {
            service.stopCapture("DJOW_CONTEXT_CAPTURE_FRAME_INVALID", true);
            return;
          }

          long capturedAt = metadata.capturedAt;
          // Returns if another path has already marked the service finished, so a result is not
          // dispatched twice.
          if (!service.finished.compareAndSet(false, true)) return;
          ArrayList<Throwable> cleanupFailures = service.releaseResources();
          // Each cleanup failure is recorded, and the list is checked again after the request id
          // is confirmed.
          for (Throwable failure : cleanupFailures) GalnerioCrashVault.record(
              "djow.context_capture.cleanup", failure, false);

          @Nullable String requestId = service.requestId;
          if (requestId == null) {
            service.stopSelfSafely();
            return;
          }
          // Stops without dispatching when the request is no longer pending, e.g. already
          // consumed.
          if (!GalnerioDjowRegistry.consumePendingRequest(requestId)) {
            service.stopSelfSafely();
            return;
          }
          // A cleanup failure is reported in place of the captured result.
          if (!cleanupFailures.isEmpty()) {
            service.reportFailure(requestId, "DJOW_CONTEXT_CAPTURE_CLEANUP_FAILED");
            service.stopSelfSafely();
            return;
          }

          String command = service.command;
          // The result carries only derived metadata and marks the raw image as neither stored nor
          // accessible.
          JSONObject result = new JSONObject()
              .put("content_sha256", metadata.contentSha256)
              .put("width", metadata.width)
              .put("height", metadata.height)
              .put("average_luminance", metadata.averageLuminance)
              .put("captured_at", capturedAt)
              .put("raw_image_stored", false)
              .put("raw_image_accessible", false);
          // Takes the latest of start, capture and current time, e.g. 1000, 1200 and 1150 give
          // 1200, so the event is never stamped before start or capture.
          long nativeAt = Math.max(service.startedAt,
              Math.max(capturedAt, System.currentTimeMillis()));
          GalnerioDjowRegistry.dispatchEvent(service, GalnerioSensoryWebBoundary.createEvent(
              "ok",
              "context_captured",
              command,
              requestId,
              nativeAt,
              GalnerioDjowRegistry.status(service),
              result,
              GalnerioDjowRegistry.buildCapabilityEntry(
                  service, "djow_context_capture", "available"),
              null));
          service.stopSelfSafely();
          return;

        default:
          GalnerioCameraFrameProbe probe = (GalnerioCameraFrameProbe) target;
          // A probe that has already finished ignores further frames.
          if (probe.finished.get()) return;
          Image frame = null;
          try {
            frame = reader.acquireLatestImage();
            if (frame == null) return;
            int width = frame.getWidth();
            int height = frame.getHeight();
            int format = frame.getFormat();
            frame.close();
            // Already closed; a later failure must not close it again.
            frame = null;
            // Success outcome built from the frame's own width, height and format.
            probe.finish(new GalnerioCameraFrameProbe.Outcome(
                true,
                width,
                height,
                format,
                null,
                48));
            return;
          } catch (Exception failure) {
            // The failure goes to the error handler before the frame is closed; a failure during
            // close is reported too.
            probe.error_handler.invoke(failure);
            if (frame != null) {
              try {
                frame.close();
              } catch (Throwable closeFailure) {
                probe.error_handler.invoke(closeFailure);
              }
            }
            // Failure outcome falls back to the probe's configured size and YUV_420_888.
            probe.finish(new GalnerioCameraFrameProbe.Outcome(
                false,
                probe.width,
                probe.height,
                ImageFormat.YUV_420_888,
                "CAMERA_PROBE_FRAME_FAILED",
                16));
          }
          return;
      }
    } catch (Throwable thrown) {
      // Propagates checked and unchecked throwables alike without wrapping them.
      throw rethrow(thrown);
    }
  }

  /** Rethrows checked exceptions without wrapping them. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
