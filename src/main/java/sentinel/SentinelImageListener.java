/*
 * Consumes frames from the image reader for one generation and turns them into a frame-to-frame
 * change score. Frames of a stale generation are acquired and closed without analysis. For the
 * current generation, plane 0 is copied, compared under the sentinel's lock with the previous copy
 * held in pendingBuffer, and then stored as the new previous copy. The score goes to
 * deliveryCallback outside the lock, and a failure to acquire, analyse or close an image fails the
 * generation.
 */
package sentinel;

import support.SentinelToken;

import android.media.Image;
import android.media.ImageReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * Frame callback for the generation-scoped sentinel.
 *
 * <p>Compares every 96th byte of the first plane with the previous frame and reports the mean
 * absolute difference, at most once every 100 ms.</p>
 */
public final class SentinelImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraSentinel sentinel;
    public final SentinelToken token;

    public SentinelImageListener(CameraSentinel sentinel, SentinelToken token) {
        this.sentinel = sentinel;
        this.token = token;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        CameraSentinel current = sentinel;
        SentinelToken owner = token;
        Objects.requireNonNull(reader);
        long generation = owner.generation;
        if (!current.isCurrentGeneration(generation)) {
            // Frames of a stale generation are only drained.
            try {
                // acquireLatestImage also drops older queued images; errors here are ignored
                // because this generation is no longer current.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        Image image;
        try {
            image = reader.acquireLatestImage();
        } catch (Throwable acquireFailure) {
            current.failGeneration(
                    generation,
                    new IllegalStateException("CAMERA_SENTINEL_IMAGE_ACQUIRE_FAILED", acquireFailure)
            );
            return;
        }
        // A null image means nothing was ready, which is not treated as a failure.
        if (image == null) {
            return;
        }

        Throwable failure = null;
        byte[] candidate = null;
        boolean ownershipTransferred = false;
        Double report = null;
        try {
            // The cast calls Buffer.rewind, so the whole plane is read from position zero whatever
            // the buffer's current position.
            ByteBuffer sourceBuffer = image.getPlanes()[0].getBuffer();
            ((Buffer) sourceBuffer).rewind();
            // The bytes are copied so the image can be closed while the copy is kept as the next
            // frame's reference.
            byte[] completedBytes = new byte[sourceBuffer.remaining()];
            sourceBuffer.get(completedBytes);
            candidate = completedBytes;

            Object object = current.lock;
            synchronized (object) {
                // The copy is kept only while the generation is current and ACTIVE; during
                // STARTING or after a stop it stays in candidate and is zeroed in the finally
                // block.
                if (current.generation == generation && current.state == CaptureState.ACTIVE) {
                    byte[] previous = current.pendingBuffer;
                    // With no previous copy the frame only seeds pendingBuffer and no score is
                    // produced.
                    if (previous != null) {
                        // Frames of different sizes are compared over the shorter length; 1000 and
                        // 960 bytes compare 960.
                        int shared = Math.min(completedBytes.length, previous.length);
                        int total = 0;
                        long difference = 0L;
                        // Every 96th byte of the shared length is a sample. For example, 960
                        // comparable bytes give lanes 0, 96, …, 864, which is ten samples.
                        for (int lane = 0; lane < shared; lane += 96) {
                            // Bytes are compared as unsigned values, so 0x7F against 0x80 counts
                            // as 1. Each sample adds 0 to 255, and the long sum cannot overflow.
                            difference += Math.abs((completedBytes[lane] & 0xFF) - (previous[lane] & 0xFF));
                            total++;
                        }
                        long observedAt = System.currentTimeMillis();
                        // bufferStamp persists across frames: after a report at 1000 ms, a frame
                        // at 1040 ms computes a difference but skips delivery, and one at 1100 ms
                        // reports again.
                        if (observedAt - current.bufferStamp >= 100) {
                            current.bufferStamp = observedAt;
                            // Ten samples summing to 255 give 25.5; total is 0 only when shared is
                            // 0.
                            report = total == 0 ? 0.0 : (double) difference / total;
                        }
                        // The replaced copy is zeroed before it is dropped.
                        Arrays.fill(previous, (byte) 0);
                    }
                    current.pendingBuffer = completedBytes;
                    // Clearing candidate stops the finally block from zeroing the copy now held by
                    // the sentinel.
                    candidate = null;
                    ownershipTransferred = true;
                }
            }
            // The generation is checked again because the callback runs outside the lock.
            if (report != null && current.isCurrentGeneration(generation)) {
                current.deliveryCallback.invoke(report);
            }
        } catch (Throwable throwable) {
            failure = throwable;
        }

        try {
            if (failure != null) {
                current.failGeneration(
                        generation,
                        new IllegalStateException("CAMERA_SENTINEL_IMAGE_ANALYSIS_FAILED", failure)
                );
            }
        } finally {
            // Bytes the sentinel did not take, such as frames seen during STARTING or a partial
            // analysis, are zeroed.
            if (!ownershipTransferred && candidate != null) {
                Arrays.fill(candidate, (byte) 0);
            }
            Throwable closeFailure = null;
            try {
                // The image is closed in finally so its reader slot is released even if
                // failGeneration throws.
                image.close();
            } catch (Throwable throwable) {
                closeFailure = throwable;
            }
            if (closeFailure != null) {
                // A close failure fails the generation separately, so one frame can report both an
                // analysis and a close failure.
                current.failGeneration(
                        generation,
                        new IllegalStateException("CAMERA_SENTINEL_IMAGE_CLOSE_FAILED", closeFailure)
                );
            }
        }
    }
}
