/*
 * start picks the first camera that offers a YUV_420_888 output and sets up a frame thread and an
 * ImageReader. It then bumps the generation under lock and opens the device with callbacks tagged
 * by a SentinelToken of that generation. stop, failGeneration and start's own failure path all go
 * through release, which bumps the generation again, so every token handed out earlier stops
 * matching isCurrentGeneration. State moves from IDLE through STARTING and ACTIVE to STOPPING and
 * ends in IDLE, FAILED or FAILED_CLEANUP. start and stop return failures as Record.failure values;
 * only failGeneration reports through onError.
 */
package sentinel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import androidx.core.content.ContextCompat;

import camera.CameraGate;

import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.runtime.GalnerioCrashVault;

import java.util.Arrays;

import kotlin.Unit;

import support.SentinelToken;

/**
 * Camera sentinel: frames of the smallest YUV_420_888 size are compared on a frame thread
 * (SentinelImageListener) and the mean difference goes to deliveryCallback. Each start opens a new
 * generation; callbacks carry the generation they were made for, and anything from an older one
 * only releases what it received. State, device, session and buffers are guarded by lock.
 */
public final class CameraSentinel implements Record {
    public final GalnerioAlwaysArmedService service;
    public final CameraGate eventSink;
    public final StrategyErrorHandler onError;
    public final ConfidenceReporter deliveryCallback;
    /**
     * Guards generation, state and every device, session, reader, thread and buffer field; release
     * takes them out under it and closes them outside it.
     */
    public final Object lock = new Object();
    /**
     * Device callbacks arrive on the main looper, while frames arrive on the frame thread's
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by start and by every release, so a token matches only between one start and the
     * next release.
     */
    public long generation;
    public CaptureState state = CaptureState.IDLE;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public HandlerThread frameThread;
    public Handler handler;
    /**
     * Holds the last frame's data; release zero-fills it before dropping the reference.
     */
    public byte[] pendingBuffer;
    public long bufferStamp;

    public CameraSentinel(GalnerioAlwaysArmedService service, CameraGate eventSink, StrategyErrorHandler onError, ConfidenceReporter deliveryCallback) {
        this.service = service;
        this.eventSink = eventSink;
        this.onError = onError;
        this.deliveryCallback = deliveryCallback;
    }

    @Override
    public Object start() {
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return Record.failure(new IllegalStateException("CAMERA_SENTINEL_PERMISSION_DENIED"));
        }
        SentinelToken token;
        try {
            CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            Size size = null;
            // Cameras are scanned in the manager's order and the first one with any usable size
            // wins; a later camera with a smaller size is never considered.
            for (String id : manager.getCameraIdList()) {
                StreamConfigurationMap map = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
                if (sizes == null) {
                    continue;
                }
                for (Size candidate : sizes) {
                    // Non-positive sizes are skipped so the area comparison below sees only real
                    // sizes.
                    if (candidate.getWidth() <= 0 || candidate.getHeight() <= 0) {
                        continue;
                    }
                    // Areas are compared as long so large sizes cannot overflow int. Example:
                    // 640x480 (307200) replaces 1280x720 (921600).
                    if (size == null || (long) candidate.getWidth() * candidate.getHeight()
                            < (long) size.getWidth() * size.getHeight()) {
                        size = candidate;
                    }
                }
                if (size != null) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                throw new IllegalStateException("CAMERA_SENTINEL_UNAVAILABLE");
            }
            HandlerThread thread = new HandlerThread("galnerio-sentinel-camera");
            thread.start();
            Handler frameHandler = new Handler(thread.getLooper());
            // With a maximum of 2 images, the reader holds at most two frames, so each acquired
            // image must be closed before more can be acquired.
            ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            synchronized (lock) {
                // The new generation is taken under lock together with STARTING, so callbacks from
                // a previous start already fail isCurrentGeneration.
                generation++;
                token = new SentinelToken(generation);
                state = CaptureState.STARTING;
                frameThread = thread;
                handler = frameHandler;
                imageReader = reader;
                bufferStamp = 0L;
            }
            // The listener is set after the fields are published, so the first frame callback
            // finds the reader and handler in place.
            reader.setOnImageAvailableListener(new SentinelImageListener(this, token), frameHandler);
            // start returns once opening is requested, not once the device is open; isReady stays
            // false while state is STARTING.
            manager.openCamera(cameraId, new DeviceStateCallback(this, token), mainHandler);
        } catch (Throwable error) {
            // Release bumps the generation, so a device callback arriving after this failure
            // carries an old token; a failure of the release itself is attached as suppressed.
            Throwable releaseFailure = release(CaptureState.FAILED);
            if (releaseFailure != null) {
                error.addSuppressed(releaseFailure);
            }
            return Record.failure(error);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object stop() {
        synchronized (lock) {
            // STOPPING is set first, so a concurrent failGeneration sees neither STARTING nor
            // ACTIVE and returns early.
            state = CaptureState.STOPPING;
        }
        // The final state is IDLE even when a close failed; the failure is carried only in the
        // returned value.
        Throwable releaseFailure = release(CaptureState.IDLE);
        if (releaseFailure == null) {
            return Unit.INSTANCE;
        }
        IllegalStateException failure = new IllegalStateException("CAMERA_SENTINEL_STOP_FAILED");
        failure.addSuppressed(releaseFailure);
        return Record.failure(failure);
    }

    @Override
    public boolean isReady() {
        synchronized (lock) {
            return state == CaptureState.ACTIVE;
        }
    }

    public boolean isCurrentGeneration(long expected) {
        synchronized (lock) {
            // Both the number and a live state must match, so IDLE, FAILED or STOPPING reject even
            // a matching generation.
            return generation == expected
                    && (state == CaptureState.STARTING || state == CaptureState.ACTIVE);
        }
    }

    /**
     * Fails only the current STARTING or ACTIVE generation: it is released, marked FAILED (or
     * FAILED_CLEANUP when the release failed too) and reported to onError once.
     */
    public void failGeneration(long expected, Throwable failure) {
        synchronized (lock) {
            if (generation != expected
                    || (state != CaptureState.STARTING && state != CaptureState.ACTIVE)) {
                return;
            }
            // Setting STOPPING under lock claims the failure: a second call for the same
            // generation, or a concurrent stop, returns early, so onError runs at most once per
            // generation.
            state = CaptureState.STOPPING;
        }
        Throwable releaseFailure = release(CaptureState.FAILED);
        if (releaseFailure != null) {
            failure.addSuppressed(releaseFailure);
            synchronized (lock) {
                state = CaptureState.FAILED_CLEANUP;
            }
        }
        onError.invoke(failure);
    }

    /**
     * A close failure is recorded under always_armed.camera_orphan with crashCode as its message
     * and is not rethrown.
     */
    public static void closeOrphanSession(CameraSentinel sentinel, CameraCaptureSession session, String crashCode) {
        try {
            session.close();
        } catch (Throwable closeFailure) {
            GalnerioCrashVault.record(
                    "always_armed.camera_orphan",
                    new IllegalStateException(crashCode, closeFailure),
                    false
            );
        }
    }

    /**
     * Moves to a new generation, so late callbacks of the old one are ignored, then closes the
     * session, device and reader, ends the frame thread and wipes the last frame. Returns the
     * first close failure with the others suppressed, or null.
     */
    private Throwable release(CaptureState finalState) {
        CameraCaptureSession session;
        CameraDevice device;
        ImageReader reader;
        HandlerThread thread;
        synchronized (lock) {
            // The bump invalidates every token of the ending generation before any resource is
            // closed.
            generation++;
            session = captureSession;
            device = cameraDevice;
            reader = imageReader;
            thread = frameThread;
            captureSession = null;
            cameraDevice = null;
            imageReader = null;
            frameThread = null;
            handler = null;
            if (pendingBuffer != null) {
                Arrays.fill(pendingBuffer, (byte) 0);
                pendingBuffer = null;
            }
            state = finalState;
        }
        Throwable failure = null;
        // Closed in order session, device, reader; null entries are skipped, and one failing close
        // does not stop the rest.
        AutoCloseable[] resources = {session, device, reader};
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Throwable closeFailure) {
                // Example: the session close throws A and the reader close throws B, so A is
                // returned with B suppressed.
                if (failure == null) {
                    failure = closeFailure;
                } else {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
        if (thread != null) {
            // quitSafely lets frame messages already queued run before the looper ends; the thread
            // is not joined.
            thread.quitSafely();
        }
        return failure;
    }
}
