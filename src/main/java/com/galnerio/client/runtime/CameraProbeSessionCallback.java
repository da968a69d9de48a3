/*
 * Advances the probe once its capture session is configured. It stores the session on the probe,
 * builds one request aimed at the image reader's surface, and submits it with the probe's capture
 * callback on the probe's handler. A configuration failure, a missing device or reader, or an
 * exception while starting the capture ends the probe with a failure Outcome.
 */
package com.galnerio.client.runtime;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;

public final class CameraProbeSessionCallback extends CameraCaptureSession.StateCallback {
    public final GalnerioCameraFrameProbe probe;

    public CameraProbeSessionCallback(GalnerioCameraFrameProbe probe) {
        this.probe = probe;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // Storing the session only when none is held lets closeResources, called from finish,
        // close it.
        if (probe.capture_session == null) {
            probe.capture_session = session;
        }
        probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_SESSION_CONFIGURATION_FAILED", 16));
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        if (probe.finished.get()) {
            // The probe already finished; release the late session.
            try {
                session.close();
            } catch (Throwable th) {
                probe.error_handler.invoke(th);
            }
            return;
        }
        // Stored before the checks below, so the failure paths that follow also close this session
        // through finish.
        probe.capture_session = session;
        CameraDevice cameraDevice = probe.camera_device;
        ImageReader imageReader = probe.image_reader;
        if (cameraDevice == null || imageReader == null) {
            probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_SESSION_STATE_INVALID", 16));
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(1);
            builder.addTarget(imageReader.getSurface());
            CaptureRequest request = builder.build();
            // Results arrive on capture_callback. An exception from building or submitting the
            // request is reported first and then ends the probe.
            session.capture(request, probe.capture_callback, probe.handler);
        } catch (Exception e) {
            probe.error_handler.invoke(e);
            probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_CAPTURE_START_FAILED", 16));
        }
    }
}
