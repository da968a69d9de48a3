/*
 * Handles the camera device's open, disconnect and error events for one sentinel generation, named
 * by the token's generation number. Each event first checks under the sentinel's lock whether the
 * sentinel is still on that generation and in an expected state. On a valid open it stores the
 * device, reads the image reader and handler, and asks the device for a capture session on the
 * reader's surface; that session's outcome continues in SessionStateCallback on the sentinel's
 * main handler. A disconnect or error clears the stored device if it matches and closes it, and
 * fails the generation only if it was starting or active.
 */
package sentinel;

import java.util.Collections;
import support.SentinelToken;

import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.galnerio.client.runtime.GalnerioCrashVault;

public final class DeviceStateCallback extends CameraDevice.StateCallback {
    public final CameraSentinel sentinel;
    public final SentinelToken token;

    public DeviceStateCallback(CameraSentinel sentinel, SentinelToken token) {
        this.sentinel = sentinel;
        this.token = token;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        CameraSentinel current = sentinel;
        SentinelToken owner = token;
        long generation = owner.generation;
        boolean retained;
        Object object = current.lock;
        synchronized (object) {
            // Only the first open for the current, still-starting generation is kept; a second
            // open, a newer generation or a stopped sentinel turns this device into an orphan.
            if (current.generation == generation && current.state == CaptureState.STARTING && current.cameraDevice == null) {
                current.cameraDevice = camera;
                retained = true;
            } else {
                retained = false;
            }
        }
        // An unkept device is closed outside the lock, and a close failure is recorded with the
        // crash vault instead of failing any generation.
        if (!retained) {
            Throwable throwable = null;
            try {
                camera.close();
            } catch (Throwable closeFailure) {
                throwable = closeFailure;
            }
            if (throwable == null) {
                return;
            }
            GalnerioCrashVault.record(
                    "always_armed.camera_orphan",
                    new IllegalStateException("CAMERA_SENTINEL_LATE_OPEN_CLOSE_FAILED", throwable),
                    false
            );
            return;
        }

        CameraSentinel opening = this.sentinel;
        long openingGeneration = this.token.generation;
        boolean captured = false;
        ImageReader reader = null;
        Handler handler = null;
        // The lock is taken again because a stop or a newer generation may have run since the
        // device was stored; reading the reader and handler in the same block keeps them
        // consistent with this device.
        synchronized (opening.lock) {
            if (opening.generation == openingGeneration
                    && opening.state == CaptureState.STARTING
                    && opening.cameraDevice == camera) {
                reader = opening.imageReader;
                handler = opening.handler;
                captured = true;
            }
        }

        if (!captured) {
            return;
        }

        // With no reader or handler there is no target for a session, so the generation fails
        // instead of opening one.
        if (reader == null || handler == null) {
            opening.failGeneration(
                    openingGeneration,
                    new IllegalStateException("CAMERA_SENTINEL_CAPTURE_RESOURCES_MISSING")
            );
            return;
        }

        Surface surface = reader.getSurface();
        Throwable sessionFailure = null;
        try {
            // Session callbacks run on the sentinel's main handler, while the handler passed along
            // here is later used for the repeating request.
            camera.createCaptureSession(
                    Collections.singletonList(surface),
                    new SessionStateCallback(opening, openingGeneration, camera, handler, surface),
                    opening.mainHandler
            );
        } catch (Throwable throwable) {
            sessionFailure = throwable;
        }
        // A synchronous throw from createCaptureSession fails the generation, with the cause
        // attached.
        if (sessionFailure != null) {
            opening.failGeneration(
                    openingGeneration,
                    new IllegalStateException("CAMERA_SENTINEL_SESSION_CREATE_FAILED", sessionFailure)
            );
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        CameraSentinel current = sentinel;
        SentinelToken owner = token;
        long generation = owner.generation;
        Object object = current.lock;
        boolean shouldFail;
        synchronized (object) {
            // The decision is made under the lock; for a stale generation, or one already stopping
            // or failed, the device is only closed.
            shouldFail = current.generation == generation
                    && (current.state == CaptureState.STARTING || current.state == CaptureState.ACTIVE);
            // The field is cleared only if it holds this device, so a newer generation's device
            // stays in place.
            if (current.cameraDevice == camera) {
                current.cameraDevice = null;
            }
        }
        // The failure is built before closing so that a close error is attached as suppressed
        // instead of replacing it.
        Throwable failure = new IllegalStateException("CAMERA_SENTINEL_DISCONNECTED");
        Throwable closeFailure = null;
        try {
            camera.close();
        } catch (Throwable throwable) {
            closeFailure = throwable;
        }
        if (closeFailure != null) {
            failure.addSuppressed(closeFailure);
        }
        if (shouldFail) {
            this.sentinel.failGeneration(this.token.generation, failure);
        }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        CameraSentinel current = sentinel;
        SentinelToken owner = token;
        long generation = owner.generation;
        Object object = current.lock;
        boolean shouldFail;
        synchronized (object) {
            shouldFail = current.generation == generation
                    && (current.state == CaptureState.STARTING || current.state == CaptureState.ACTIVE);
            if (current.cameraDevice == camera) {
                current.cameraDevice = null;
            }
        }
        // The camera2 error code becomes part of the message, for example code 4 gives
        // CAMERA_SENTINEL_ERROR_4.
        Throwable failure = new IllegalStateException("CAMERA_SENTINEL_ERROR_" + error);
        Throwable closeFailure = null;
        try {
            camera.close();
        } catch (Throwable throwable) {
            closeFailure = throwable;
        }
        if (closeFailure != null) {
            failure.addSuppressed(closeFailure);
        }
        if (shouldFail) {
            this.sentinel.failGeneration(this.token.generation, failure);
        }
    }
}
