package com.galnerio.client.runtime;

import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;

import java.util.Collections;

public final class CameraProbeStateCallback extends CameraDevice.StateCallback {
    public final GalnerioCameraFrameProbe probe;

    public CameraProbeStateCallback(GalnerioCameraFrameProbe probe) {
        this.probe = probe;
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        // The device is stored only when none is held yet, so the closeResources call in finish
        // also closes the device handed to this callback. Once the probe has finished, finish
        // closes nothing more, so the device is closed here.
        if (probe.finished.get()) {
            camera.close();
        }
        if (probe.camera_device == null) {
            probe.camera_device = camera;
        }
        probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_DISCONNECTED", 16));
    }

    @Override
    public final void onError(CameraDevice camera, int errorCode) {
        if (probe.finished.get()) {
            camera.close();
        }
        if (probe.camera_device == null) {
            probe.camera_device = camera;
        }
        probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_DEVICE_ERROR_" + errorCode, 16));
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        if (probe.finished.get()) {
            // The probe already finished; release the late camera.
            try {
                camera.close();
            } catch (Throwable th) {
                probe.error_handler.invoke(th);
            }
            return;
        }
        probe.camera_device = camera;
        ImageReader imageReader = probe.image_reader;
        // The reader must exist before the camera opens, because the session needs its surface as
        // the only output.
        if (imageReader == null) {
            probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_READER_MISSING", 16));
            return;
        }
        try {
            // Session callbacks run on probe.handler, the same handler finish removes the timeout
            // from.
            camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()), probe.capture_state_callback, probe.handler);
        } catch (Exception e) {
            probe.error_handler.invoke(e);
            probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_SESSION_START_FAILED", 16));
        }
    }
}
