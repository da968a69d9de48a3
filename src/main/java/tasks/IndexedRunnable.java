/*
 * Timer task acting on a shared ShareCancellation, whose armed flag decides who acts first. target
 * must be a ShareCancellation, or the cast throws.
 */
package tasks;

import share.ShareCancellation;

/**
 * Kind 8: the 300 s deadline of one share preparation. While the deadline is still armed it marks
 * the preparation as past its deadline and cancels it; finished is left alone, so the outcome is
 * a failure that can be retried, not a user cancel.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ShareCancellation cancellation = (ShareCancellation) target;
        // compareAndSet lets only one party disarm, so this runs at most once and does nothing
        // after the deadline was disarmed elsewhere.
        if (cancellation.armed.compareAndSet(true, false)) {
            // Set before cancel, so the reason is already recorded when the cancellation takes
            // effect.
            cancellation.deadlineExceeded.set(true);
            cancellation.cancel();
        }
    }
}
