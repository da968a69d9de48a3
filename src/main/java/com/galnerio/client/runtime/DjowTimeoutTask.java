/*
 * Runs a scheduled timeout for one GalnerioAndroidDjow instance, with the action chosen by an
 * integer type. For a context capture, it reads the pending request's phase while holding
 * djow.lock. It then clears the capture with a code that separates a permission-phase timeout from
 * any other phase. Other types end the child activity started for request 8844 and catch any
 * failure, so run does not throw from that call.
 */
package com.galnerio.client.runtime;

import kotlin.ResultKt;

/**
 * Timeout task for GalnerioAndroidDjow. Type 0 clears a pending context capture. Every other type
 * finishes the activity for request code 8844.
 */
public final class DjowTimeoutTask implements Runnable {
    public final int timeoutType;
    public final GalnerioAndroidDjow djow;

    public DjowTimeoutTask(GalnerioAndroidDjow djow, int timeoutType) {
        this.timeoutType = timeoutType;
        this.djow = djow;
    }

    @Override
    public void run() {
        switch (timeoutType) {
            case 0:
                GalnerioAndroidDjow.ContextCapturePhase phase = null;
                // Only the phase is copied out under the lock; clearContextCapture runs after the
                // lock is released.
                synchronized (djow.lock) {
                    GalnerioAndroidDjow.ContextCaptureRequest pending = djow.pendingRequest;
                    if (pending != null) {
                        phase = pending.phase;
                    }
                }
                // With no pending request, nothing is cleared.
                if (phase != null) {
                    if (phase == GalnerioAndroidDjow.ContextCapturePhase.PERMISSION) {
                        djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_PERMISSION_TIMED_OUT");
                    } else {
                        djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_TIMED_OUT");
                    }
                }
                break;

            case 1:
                try {
                    djow.activity.finishActivity(8844);
                } catch (Throwable e) {
                    // createFailure only wraps the exception in a Kotlin Result value, which is
                    // discarded here.
                    ResultKt.createFailure(e);
                }
                break;

            case 2:
                try {
                    djow.activity.finishActivity(8844);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                break;

            default:
                try {
                    djow.activity.finishActivity(8844);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                break;
        }
    }
}
