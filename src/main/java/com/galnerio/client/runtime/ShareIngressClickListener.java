/*
 * Handles the two click actions of the share ingress screen, retry and cancel, chosen by mode.
 * Both read and change the activity's operation state only inside stateLock, then do the slower
 * work outside it: showing status, submitting, cancelling futures or finishing. Retry installs a
 * fresh cancellation and resubmits a copy of the failed intent. Cancel marks the active
 * cancellation finished so the share task's error path reports Cancelled, and finishes the screen
 * at state ordinals 0 and 4, or at ordinal 1 while no task has started.
 */
package com.galnerio.client.runtime;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.Future;

public final class ShareIngressClickListener implements View.OnClickListener {
    /**
     * Zero selects retry; every other value selects cancel.
     */
    public final int mode;
    public final ShareIngressActivity activity;

    public ShareIngressClickListener(ShareIngressActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: {
                ShareIngressActivity activity = this.activity;
                // Created before taking the lock; when the state is not FAILED it is discarded
                // after cancelDeadline() and the click does nothing else.
                share.ShareCancellation fetchCommand = new share.ShareCancellation();
                Intent retriedIntent;
                String deviceIdentifiers;
                synchronized (activity.stateLock) {
                    if (activity.state != ShareIngressActivity.OperationState.FAILED) {
                        fetchCommand.cancelDeadline();
                        return;
                    }
                    Intent intent = activity.pendingIntent;
                    // A FAILED state without a stored intent or share id is treated as a broken
                    // invariant and throws.
                    if (intent == null) {
                        throw new IllegalStateException("SHARE_RETRY_INTENT_MISSING");
                    }
                    // A copy of the stored intent is resubmitted, so pendingIntent itself is not
                    // the object handed to the new task.
                    retriedIntent = new Intent(intent);
                    deviceIdentifiers = activity.currentShareId;
                    if (deviceIdentifiers == null) {
                        throw new IllegalStateException("SHARE_RETRY_ID_MISSING");
                    }
                    // The new cancellation becomes the active operation with operationStarted
                    // false; the share task sets that flag only while this cancellation is still
                    // active.
                    activity.state = ShareIngressActivity.OperationState.PREPARING;
                    activity.activeOperation = fetchCommand;
                    activity.operationStarted = false;
                }
                activity.showStatus("Preparando o compartilhamento novamente...");
                activity.submitIngress(retriedIntent, deviceIdentifiers, fetchCommand);
                return;
            }
            default: {
                ShareIngressActivity activity = this.activity;
                share.ShareCancellation cancellation;
                boolean shouldFinish = false;
                Future future;
                synchronized (activity.stateLock) {
                    cancellation = activity.activeOperation;
                    future = null;
                    // Cases follow the declaration order of ShareIngressActivity.OperationState.
                    switch (activity.state.ordinal()) {
                        case 0:
                            shouldFinish = true;
                            break;
                        // At ordinal 1 the state becomes CANCELLING, and if no task has started
                        // its future is taken from the activity so it can be cancelled and the
                        // screen closed at once.
                        case 1:
                            activity.state = ShareIngressActivity.OperationState.CANCELLING;
                            if (!activity.operationStarted) {
                                future = activity.activeTask;
                                activity.activeTask = null;
                                shouldFinish = true;
                            }
                            break;
                        // At ordinal 2 only CANCELLING is recorded, and the running task is left
                        // to notice the cancellation and report.
                        case 2:
                            activity.state = ShareIngressActivity.OperationState.CANCELLING;
                            break;
                        case 4:
                            shouldFinish = true;
                            break;
                        default:
                            break;
                    }
                }
                // Setting finished first lets the share task's error path pick Cancelled; the
                // armed flag's compareAndSet lets only one caller cancel the deadline future.
                if (cancellation != null) {
                    cancellation.finished.set(true);
                    if (cancellation.armed.compareAndSet(true, false)) {
                        cancellation.deadlineFuture.cancel(false);
                    }
                    cancellation.cancel();
                }
                // The future is cancelled without interrupting, and the executor is purged only
                // when a not-yet-started task was taken out here.
                if (future != null) {
                    future.cancel(false);
                }
                if (future != null) {
                    ShareIngressActivity.ingressExecutor.purge();
                }
                // When the screen stays open, the status text tells the user that cancellation is
                // under way.
                if (shouldFinish) {
                    activity.finish();
                } else {
                    activity.showStatus("Cancelando com seguranca...");
                }
                return;
            }
        }
    }
}
