/*
 * Runs a one-shot probe of one camera at a fixed YUV size and reports a single Outcome. The device
 * and session callbacks share this instance and store the device or session they receive here, so
 * that finish can close it. finish runs once, guarded by the atomic flag: it cancels the pending
 * timeout on the handler, closes session, device and reader, and passes the outcome to callback.
 * Companion.create chooses the camera and size without opening anything.
 */
package com.galnerio.client.runtime;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;

import kotlin.jvm.functions.Function1;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GalnerioCameraFrameProbe {
    /**
     * Acquired while the probe runs and written by the callbacks. closeResources nulls each one
     * before closing it, so a later cleanup finds nothing left to close.
     */
    public ImageReader image_reader;
    public CameraDevice camera_device;
    public CameraCaptureSession capture_session;
    public final CameraManager camera_manager;
    public final String camera_id;
    public final int width;
    public final int height;
    public final Handler handler;
    public final Function1 callback;
    public final Function1 error_handler;
    /**
     * Set by the first finish call. The callbacks check it so that a device or session arriving
     * after the probe has ended is closed instead of used.
     */
    public final AtomicBoolean finished;
    /**
     * A pending post of this runnable is removed from the handler in finish.
     */
    public final TaskRunnable timeout_runnable;
    public final CameraProbeStateCallback camera_state_callback;
    public final CameraProbeSessionCallback capture_state_callback;
    public final CameraProbeCaptureCallback capture_callback;

    /**
     * Only stores the arguments and builds the three callbacks, which all share this instance.
     * Nothing is opened here.
     */
    public GalnerioCameraFrameProbe(CameraManager camera_manager, String camera_id, int width, int height,
            Handler handler, Function1 callback, Function1 error_handler) {
        this.camera_manager = camera_manager;
        this.camera_id = camera_id;
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.callback = callback;
        this.error_handler = error_handler;
        finished = new AtomicBoolean(false);
        timeout_runnable = new TaskRunnable(5, this);
        camera_state_callback = new CameraProbeStateCallback(this);
        capture_state_callback = new CameraProbeSessionCallback(this);
        capture_callback = new CameraProbeCaptureCallback(this);
    }

    // Closes session, device and reader; returns true when any of them failed to close.
    public final boolean closeResources() {
        // A close that throws is reported to error_handler and does not stop the remaining
        // resources from being closed.
        boolean cleanup_failed = false;
        CameraCaptureSession session = capture_session;
        // The field is cleared before close, so a repeated or reentrant call skips this resource.
        capture_session = null;
        if (session != null) {
            try {
                session.close();
            } catch (Throwable e) {
                error_handler.invoke(e);
                cleanup_failed = true;
            }
        }
        CameraDevice device = camera_device;
        camera_device = null;
        if (device != null) {
            try {
                device.close();
            } catch (Throwable e) {
                error_handler.invoke(e);
                cleanup_failed = true;
            }
        }
        ImageReader reader = image_reader;
        image_reader = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable e) {
                error_handler.invoke(e);
                cleanup_failed = true;
            }
        }
        return cleanup_failed;
    }

    public final void finish(Outcome outcome) {
        // compareAndSet lets exactly one call through. Concurrent or later calls from other
        // callbacks return without delivering anything.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(timeout_runnable);
        // A cleanup failure replaces only an error-free outcome: observed becomes false and error
        // becomes CAMERA_PROBE_CLEANUP_FAILED, while size, format and raw_stored are kept. An
        // outcome that already carries an error is delivered unchanged.
        if (closeResources() && outcome.error == null) {
            outcome = new Outcome(false, outcome.width, outcome.height, outcome.format, outcome.raw_stored,
                    "CAMERA_PROBE_CLEANUP_FAILED");
        }
        callback.invoke(outcome);
    }

    public static final class Companion {
        // Picks the first camera offering YUV_420_888 output, using its smallest positive size.
        public static GalnerioCameraFrameProbe create(CameraManager camera_manager, Handler handler,
                Function1 callback, Function1 error_handler) throws CameraAccessException {
            // Cameras are tried in the order getCameraIdList returns. The first one with at least
            // one positive YUV_420_888 size wins, and null is returned when none qualifies.
            for (String camera_id : camera_manager.getCameraIdList()) {
                StreamConfigurationMap stream_map = camera_manager.getCameraCharacteristics(camera_id)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (stream_map == null) {
                    continue;
                }
                Size[] raw_sizes = stream_map.getOutputSizes(ImageFormat.YUV_420_888);
                if (raw_sizes == null) {
                    continue;
                }
                Size size = null;
                long smallest_area = 0L;
                for (Size candidate : raw_sizes) {
                    if (candidate.getWidth() <= 0 || candidate.getHeight() <= 0) {
                        continue;
                    }
                    // The product is widened to long so that large sizes cannot overflow int.
                    // Example: of 640x480 (307200) and 320x240 (76800), 320x240 is kept, and the
                    // strict less-than keeps the earlier of two equal areas.
                    long area = (long) candidate.getWidth() * candidate.getHeight();
                    if (size == null || area < smallest_area) {
                        size = candidate;
                        smallest_area = area;
                    }
                }
                if (size != null) {
                    return new GalnerioCameraFrameProbe(camera_manager, camera_id, size.getWidth(), size.getHeight(),
                            handler, callback, error_handler);
                }
            }
            return null;
        }
    }

    /**
     * Result handed to the probe's callback, with value equality over all six fields.
     */
    public static final class Outcome {
        public final boolean observed;
        public final int width;
        public final int height;
        public final int format;
        public final boolean raw_stored;
        public final String error;

        // Bit 0x20 of the mask leaves the error unset, as its default value does.
        public Outcome(boolean observed, int width, int height, int format, String error, int mask) {
            // The failure calls pass mask 16, and 16 & 0x20 is 0, so their error text is kept.
            // raw_stored is always false through this constructor.
            this(observed, width, height, format, false, (mask & 0x20) != 0 ? null : error);
        }

        public Outcome(boolean observed, int width, int height, int format, boolean raw_stored, String error) {
            this.observed = observed;
            this.width = width;
            this.height = height;
            this.format = format;
            this.raw_stored = raw_stored;
            this.error = error;
        }

        @Override
        public final int hashCode() {
            // Each field is folded in, in declaration order, with multiplier 31, covering the same
            // fields that equals compares.
            int result = Boolean.hashCode(observed) * 31;
            result = (Integer.hashCode(width) + result) * 31;
            result = (Integer.hashCode(height) + result) * 31;
            result = (Integer.hashCode(format) + result) * 31;
            result = (Boolean.hashCode(raw_stored) + result) * 31;
            return result + (error == null ? 0 : error.hashCode());
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Outcome)) {
                return false;
            }
            Outcome outcome = (Outcome) o;
            // error may be null, hence Objects.equals for it.
            return observed == outcome.observed
                    && width == outcome.width
                    && height == outcome.height
                    && format == outcome.format
                    && raw_stored == outcome.raw_stored
                    && Objects.equals(error, outcome.error);
        }

        @Override
        public final String toString() {
            return "Outcome(observed=" + observed + ", width=" + width + ", height=" + height + ", format=" + format
                    + ", raw_stored=" + raw_stored + ", error=" + error + ")";
        }
    }
}
