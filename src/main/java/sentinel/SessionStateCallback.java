/*
 * Handles the capture-session stage for one generation. On configuration it keeps the session only
 * if the generation is still starting with the same device, then starts a repeating request on the
 * reader's surface. After that request is accepted it sets ACTIVE under the lock and calls
 * eventSink. A session that arrives late, or whose generation changed while the request was set
 * up, goes to closeOrphanSession; a start failure clears and closes the session and fails the
 * generation, and so does a failed configuration.
 */
package sentinel;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

public final class SessionStateCallback extends CameraCaptureSession.StateCallback {
    public final CameraSentinel sentinel;
    public final long generation;
    public final CameraDevice device;
    public final Handler handler;
    public final Surface surface;

    public SessionStateCallback(CameraSentinel sentinel, long generation, CameraDevice device, Handler handler, Surface surface) {
        this.sentinel = sentinel;
        this.generation = generation;
        this.device = device;
        this.handler = handler;
        this.surface = surface;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        CameraSentinel current = sentinel;
        long owningGeneration = generation;
        CameraDevice owningDevice = device;
        boolean retained;
        Object object = current.lock;
        synchronized (object) {
            // The device is checked too, so a session from a device that a disconnect or a newer
            // open has replaced is not adopted.
            if (current.generation == owningGeneration && current.state == CaptureState.STARTING && current.cameraDevice == owningDevice) {
                current.captureSession = session;
                retained = true;
            } else {
                retained = false;
            }
        }
        if (!retained) {
            CameraSentinel.closeOrphanSession(current, session, "CAMERA_SENTINEL_LATE_SESSION_CLOSE_FAILED");
            return;
        }

        CameraDevice activeDevice = device;
        Handler activeHandler = handler;
        Surface activeSurface = surface;
        Throwable startFailure = null;
        try {
            CaptureRequest.Builder builder = activeDevice.createCaptureRequest(1);
            builder.addTarget(activeSurface);
            builder.set(
                    CaptureRequest.CONTROL_MODE,
                    1
            );
            CaptureRequest request = builder.build();
            // A negative sequence id is turned into an exception so it takes the same failure path
            // as a thrown error.
            if (session.setRepeatingRequest(request, null, activeHandler) < 0) {
                throw new IllegalStateException("CAMERA_SENTINEL_REPEATING_REQUEST_FAILED");
            }
        } catch (Throwable throwable) {
            startFailure = throwable;
        }

        CameraSentinel starting = current;
        long startingGeneration = generation;
        if (startFailure == null) {
            boolean active;
            Object startingLock = starting.lock;
            synchronized (startingLock) {
                // The state is checked again because a stop or failure may have run while the
                // request was being set up, and the stored session must still be this one.
                active = starting.generation == startingGeneration
                        && starting.state == CaptureState.STARTING
                        && starting.captureSession == session;
                if (active) {
                    starting.state = CaptureState.ACTIVE;
                }
            }
            if (active) {
                // eventSink runs outside the lock, after ACTIVE is already set.
                starting.eventSink.invoke();
                return;
            }
            // The request started but the generation moved on, so the session is closed as an
            // orphan and nothing is failed.
            CameraSentinel.closeOrphanSession(starting, session, "CAMERA_SENTINEL_READY_SESSION_CLOSE_FAILED");
            return;
        }

        Object sessionLock = starting.lock;
        synchronized (sessionLock) {
            // The field is cleared only if it still holds this session, so a newer session is left
            // in place.
            if (starting.captureSession == session) {
                starting.captureSession = null;
            }
        }
        Throwable cleanupFailure = null;
        try {
            session.close();
        } catch (Throwable throwable) {
            cleanupFailure = throwable;
        }
        if (cleanupFailure != null) {
            // A close error is kept as suppressed on the start failure rather than replacing it.
            startFailure.addSuppressed(cleanupFailure);
        }
        starting.failGeneration(
                startingGeneration,
                new IllegalStateException("CAMERA_SENTINEL_CAPTURE_START_FAILED", startFailure)
        );
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // The generation and state are not checked here; the session is closed, then
        // failGeneration is called with this callback's generation.
        Throwable failure = new IllegalStateException("CAMERA_SENTINEL_CONFIGURATION_FAILED");
        Throwable closeFailure = null;
        try {
            session.close();
        } catch (Throwable throwable) {
            closeFailure = throwable;
        }
        if (closeFailure != null) {
            failure.addSuppressed(closeFailure);
        }
        this.sentinel.failGeneration(this.generation, failure);
    }
}
