/*
 * Runs one of four jobs picked by mode. Mode 0 drives a share-ingress operation from start to
 * finish: it starts the runtime, asks the native bridge who owns the share, then quarantines,
 * commits, or prepares and enqueues it, releases whatever it began, and posts the outcome to the
 * activity's main handler. Mode 1 persists an action-alarm answer through the bridge and hands the
 * result to a mode 2 task on the UI thread, which either opens MainActivity or restores the
 * prompt. The last branch reacts to a sentinel enqueue result by clearing its retry state or
 * scheduling another retry.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * One Runnable with four behaviours chosen by mode. The fields are shared across modes and their
 * names fit mode 0 only: mode 1 keeps the prompt metadata in payload, the delivery id in key, the
 * section in gesture and the action id in command, and mode 3 keeps the sentinel result in target
 * and the activity in payload.
 */
public final class ShareIngressAlarmTask implements Runnable {
    /**
     * Only 0, 1 and 2 have their own case; any other value, such as the 3 set by the third
     * constructor, runs the sentinel branch.
     */
    public final int mode;
    public final Object target;
    public final Object payload;
    public final String key;
    public final String gesture;
    public final Object command;

    /**
     * General constructor for modes 0 and 2; mode 1 builds its mode 2 follow-up through it, with
     * the persisted result as payload, the section in key, the action in gesture and the delivery
     * id in command.
     */
    public ShareIngressAlarmTask(Activity activity, Object payload, String key, String gesture, Object command, int mode) {
        this.mode = mode;
        target = activity;
        this.payload = payload;
        this.key = key;
        this.gesture = gesture;
        this.command = command;
    }

    public ShareIngressAlarmTask(GalnerioActionAlarmActivity activity, String deliveryId, JSONObject promptMetadata, String sectionId, String actionId) {
        mode = 1;
        target = activity;
        this.key = deliveryId;
        this.payload = promptMetadata;
        this.gesture = sectionId;
        this.command = actionId;
    }

    public ShareIngressAlarmTask(Object sentinelResult, MainActivity activity, String sentinelId, Function0 onSuccess, String deliveryId) {
        mode = 3;
        this.target = sentinelResult;
        this.payload = activity;
        this.key = sentinelId;
        this.command = onSuccess;
        this.gesture = deliveryId;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                ShareIngressActivity activity = (ShareIngressActivity) target;
                Intent incomingIntent = (Intent) payload;
                String sanitizedExtra = key;
                String shareId = gesture;
                share.ShareCancellation cancellation = (share.ShareCancellation) command;
                // The started flag is set only while this cancellation is still the active
                // operation, so a task overtaken by a retry that installed a new cancellation
                // cannot mark the new one as started.
                synchronized (activity.stateLock) {
                    if (activity.activeOperation == cancellation) {
                        activity.operationStarted = true;
                    }
                }
                ShareIngressActivity.OperationResult result;
                // prepared: the share operation was begun and has to be released afterwards.
                // ownershipResolved: the share was absent, so a failure rolls back the enqueue.
                boolean ownershipResolved = false;
                boolean prepared = false;
                try {
                    cancellation.throwIfCancelled();
                    Object bootstrap = RuntimeBootstrap.startRuntime(activity.getApplication());
                    // Any non-failure bootstrap value is replaced by Unit, so throwOnFailure
                    // throws only when startRuntime returned a Result.Failure.
                    if (!(bootstrap instanceof Result.Failure)) {
                        bootstrap = Unit.INSTANCE;
                    }
                    ResultKt.throwOnFailure(bootstrap);
                    activity.getLedger().getClass();
                    share.MigrationTracker.beginOperation(shareId);
                    prepared = true;
                    cancellation.throwIfCancelled();
                    GalnerioRustBridge bridge = GalnerioRustBridge.INSTANCE;
                    Object ownershipResult = bridge.share_ownership_IoAF18A(shareId);
                    ResultKt.throwOnFailure(ownershipResult);
                    String ownership = (String) ownershipResult;
                    // Ownership picks the path: quarantined yields Quarantined, absent leads to a
                    // fresh prepare and enqueue, and any other value commits, enqueueing only when
                    // it is pending; for example a value of pending calls commitShare(shareId,
                    // null, true).
                    if ("quarantined".equals(ownership)) {
                        result = ShareIngressActivity.OperationResult.Quarantined.INSTANCE;
                    } else if (!"absent".equals(ownership)) {
                        boolean enqueue = "pending".equals(ownership);
                        result = activity.commitShare(shareId, null, enqueue);
                    } else {
                        // Set before any cleanup or enqueue work, so from here on a failure goes
                        // to rollback instead of being reported as unresolved.
                        ownershipResolved = true;
                        share.ShareIntentParser ledger = activity.getLedger();
                        share.CleanupResult cleanup = share.MigrationTracker.releaseShare(ledger.context, shareId);
                        // Everything left for this share id must be released before preparing; an
                        // incomplete cleanup fails the operation with its error summary in the
                        // message.
                        if (!cleanup.complete) {
                            throw new IllegalStateException("SHARE_STALE_RESOURCE_CLEANUP_PENDING:" + cleanup.errorSummary());
                        }
                        share.PreparedShare preparedShare = activity.getLedger().prepareShare(incomingIntent, sanitizedExtra, shareId, cancellation);
                        if (preparedShare == null) {
                            throw new IllegalArgumentException("SHARE_PAYLOAD_EMPTY");
                        }
                        cancellation.throwIfCancelled();
                        // Checking again under the lock means a cancel that takes the same lock
                        // cannot slip in between the check and the switch to ENQUEUEING.
                        synchronized (activity.stateLock) {
                            cancellation.throwIfCancelled();
                            activity.state = ShareIngressActivity.OperationState.ENQUEUEING;
                        }
                        ledger = activity.getLedger();
                        share.MigrationTracker.updateShareState(ledger.context, shareId, ArraysKt.toSet(new String[]{"ready", "enqueueing"}), "enqueueing");
                        cancellation.throwIfCancelled();
                        Object enqueued = bridge.enqueue_share_IoAF18A(preparedShare.payloadJson);
                        // An enqueue failure is not thrown; its exception, or null on success,
                        // goes to resolveOwnership, which produces the result.
                        result = activity.resolveOwnership(shareId, enqueued instanceof Result.Failure ? ((Result.Failure) enqueued).exception : null, cancellation);
                    }
                } catch (Throwable error) {
                    // Before ownership is resolved, a failure becomes Cancelled if the
                    // cancellation was marked finished, as the cancel click does, and Failed
                    // wrapping the cause otherwise; once it is resolved, every failure goes to
                    // rollback.
                    if (cancellation.finished.get() && !ownershipResolved) {
                        synchronized (activity.stateLock) {
                            activity.state = ShareIngressActivity.OperationState.CANCELLING;
                        }
                        result = ShareIngressActivity.OperationResult.Cancelled.INSTANCE;
                    } else if (!ownershipResolved) {
                        synchronized (activity.stateLock) {
                            activity.state = ShareIngressActivity.OperationState.FAILED;
                        }
                        result = new ShareIngressActivity.OperationResult.Failed(new IllegalStateException("SHARE_OWNERSHIP_UNRESOLVED", error));
                    } else {
                        result = activity.rollback(shareId, error, cancellation);
                    }
                } finally {
                    // The deadline is always cancelled and a begun operation released, but a
                    // release failure is only recorded, so it never replaces the operation's
                    // result.
                    cancellation.cancelDeadline();
                    if (prepared) {
                        Object cleanupResult;
                        try {
                            activity.getLedger().getClass();
                            share.ShareIntentParser.releaseShare(shareId);
                            cleanupResult = Unit.INSTANCE;
                        } catch (Throwable throwable) {
                            cleanupResult = ResultKt.createFailure(throwable);
                        }
                        Throwable cleanupFailure = cleanupResult instanceof Result.Failure ? ((Result.Failure) cleanupResult).exception : null;
                        if (cleanupFailure != null) {
                            ShareIngressActivity.recordFailure("share_ingress.operation_finish", ShareIngressActivity.errorCodeOf("SHARE_OPERATION_FINISH_FAILED", cleanupFailure));
                        }
                    }
                }
                // Every outcome, Cancelled and Failed included, is delivered through the main
                // handler.
                activity.mainHandler.post(new ActionDispatchRunnable(activity, result, cancellation, 0));
                return;
            }
            case 1: {
                GalnerioActionAlarmActivity activity = (GalnerioActionAlarmActivity) target;
                String deliveryId = key;
                JSONObject promptMetadata = (JSONObject) payload;
                String sectionId = gesture;
                String actionId = (String) command;
                // A readiness failure skips the bridge call and is passed on as the persisted
                // value, so the UI step handles both kinds of failure the same way.
                Object readiness = RuntimeCoreReadiness.resolveRuntimeCore(activity.getApplicationContext(), "action_alarm.complete");
                Throwable readinessFailure = readiness instanceof Result.Failure ? ((Result.Failure) readiness).exception : null;
                Object persisted;
                if (readinessFailure == null) {
                    try {
                        // throwOnFailure turns a returned Result.Failure into a throw, which the
                        // catch folds back into a failure value, so persisted is either the
                        // bridge's result or a failure.
                        persisted = GalnerioRustBridge.INSTANCE.complete_action_alarm_prompt_gIAlu_s(deliveryId, promptMetadata.toString());
                        ResultKt.throwOnFailure(persisted);
                    } catch (Throwable error) {
                        persisted = ResultKt.createFailure(error);
                    }
                    // The follow-up runs on the UI thread as mode 2 with the persisted value,
                    // section, action and delivery id.
                    activity.runOnUiThread(new ShareIngressAlarmTask(activity, persisted, sectionId, actionId, deliveryId, 2));
                    return;
                }
                persisted = ResultKt.createFailure(readinessFailure);
                activity.runOnUiThread(new ShareIngressAlarmTask(activity, persisted, sectionId, actionId, deliveryId, 2));
                return;
            }
            case 2: {
                GalnerioActionAlarmActivity activity = (GalnerioActionAlarmActivity) target;
                Object result = payload;
                String sectionId = key;
                String actionId = gesture;
                String deliveryId = (String) command;
                // Once the activity is finishing or destroyed, the result is ignored.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Throwable persistenceFailure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (persistenceFailure == null) {
                        // On success MainActivity is brought forward with section, action and
                        // delivery id as extras; CLEAR_TOP with SINGLE_TOP reuses an existing
                        // instance in the task instead of stacking a new one, and this activity
                        // then finishes.
                        Intent mainIntent = new Intent(activity, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("galnerio_alarm_section", sectionId);
                        mainIntent.putExtra("galnerio_action_id", actionId);
                        mainIntent.putExtra("galnerio_alarm_delivery_id", deliveryId);
                        activity.startActivity(mainIntent);
                        activity.finish();
                        return;
                    }
                    GalnerioCrashVault.record("action_alarm.complete", persistenceFailure, false);
                    // On failure the handled flag is reset and the prompt view rebuilt so the user
                    // can answer again, and a long toast is shown.
                    activity.promptHandled.set(false);
                    activity.setContentView(activity.buildPromptView());
                    Toast.makeText(activity, "Nao foi possivel salvar a resposta. Tente novamente.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                Object sentinelResult = target;
                MainActivity activity = (MainActivity) payload;
                String sentinelId = key;
                Function0 onSuccess = (Function0) command;
                String deliveryId = gesture;
                // Any result that is not a Result.Failure takes the success path. The pending retry and
                // its count are cleared before onSuccess runs and before queued deliveries drain.
                if (!(sentinelResult instanceof Result.Failure)) {
                    Runnable retry = (Runnable) activity.pendingRetries.remove(sentinelId);
                    if (retry != null) {
                        activity.handler.removeCallbacks(retry);
                    }
                    activity.retryCounts.remove(sentinelId);
                    if (onSuccess != null) {
                        onSuccess.invoke();
                    }
                    activity.drainPendingDeliveries();
                    return;
                }
                // A failed enqueue is reported and a retry scheduled with the same sentinel id,
                // delivery id and callback; onSuccess is not invoked on this path.
                MainActivity.reportFailure("ui_delivery.sentinel_enqueue", "UI_DELIVERY_SENTINEL_ENQUEUE_FAILED", ((Result.Failure) sentinelResult).exception);
                activity.scheduleRetry(sentinelId, deliveryId, onSuccess);
                return;
            }
        }
    }
}
