/*
 * Turns a failed or aborted single capture into the probe's final failure Outcome, carrying the
 * probe's size. A capture failure appends its reason code to the error text.
 */
package com.galnerio.client.runtime;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

public final class CameraProbeCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final GalnerioCameraFrameProbe probe;

    public CameraProbeCaptureCallback(GalnerioCameraFrameProbe probe) {
        this.probe = probe;
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // finish ignores every call after the first, so a failure reported after the probe has
        // already finished is dropped.
        probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_CAPTURE_FAILED_" + failure.getReason(), 16));
    }

    @Override
    public final void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, 35, "CAMERA_PROBE_CAPTURE_ABORTED", 16));
    }
}
