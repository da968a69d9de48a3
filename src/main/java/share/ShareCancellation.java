/*
 * Tracks cancellation of one share preparation. cancel() raises the cancelled flag, fires the
 * Android CancellationSignal and closes whichever Closeable is registered, keeping only the first
 * error thrown along the way. Workers poll throwIfCancelled(), which throws an
 * IllegalStateException naming either a deadline or a plain cancel, with that first error as its
 * cause. Each instance schedules a deadline task on one shared executor when it is built, and
 * cancelDeadline() withdraws that task.
 */
package share;

import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tasks.IndexedRunnable;

public final class ShareCancellation {
    /**
     * A single thread is shared by every instance, so the deadline tasks of all shares run one
     * after another.
     */
    public static final ScheduledExecutorService DEADLINE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(
                    new ShareThreadFactory(0)
            );
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AtomicBoolean deadlineExceeded = new AtomicBoolean(false);
    public final AtomicBoolean armed = new AtomicBoolean(true);
    public final AtomicReference<Closeable> closeable =
            new AtomicReference<>(null);
    public final AtomicReference<Throwable> failure =
            new AtomicReference<>(null);
    public final CancellationSignal signal = new CancellationSignal();
    // Deadline task fires 300 seconds after construction.
    public final ScheduledFuture<?> deadlineFuture =
            DEADLINE_EXECUTOR.schedule(
                    new IndexedRunnable(8, this),
                    300000L,
                    TimeUnit.MILLISECONDS
            );

    public final void cancel() {
        cancelled.set(true);
        Throwable cancelError = null;
        try {
            signal.cancel();
        } catch (Throwable error) {
            cancelError = error;
        }
        if (cancelError != null) {
            // compareAndSet keeps the earliest recorded error, so a later failure from close()
            // cannot replace it.
            failure.compareAndSet(null, cancelError);
        }

        // getAndSet(null) hands the Closeable to exactly one caller, so repeated or concurrent
        // cancel calls close it at most once.
        var current = closeable.getAndSet(null);
        if (current == null) return;
        Throwable closeFailure = null;
        try {
            current.close();
        } catch (Throwable error) {
            closeFailure = error;
        }
        if (closeFailure != null) {
            failure.compareAndSet(null, closeFailure);
        }
    }

    public final void cancelDeadline() {
        // Only the first call flips armed and cancels the future; passing false leaves a deadline
        // task that is already running uninterrupted.
        if (armed.compareAndSet(true, false)) {
            deadlineFuture.cancel(false);
        }
    }

    public final void throwIfCancelled() {
        if (cancelled.get()) {
            String message = deadlineExceeded.get() ?
                    "SHARE_PREPARATION_DEADLINE_EXCEEDED" :
                    "SHARE_PREPARATION_CANCELLED";
            throw new IllegalStateException(message, failure.get());
        }
    }
}
