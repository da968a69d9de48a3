/*
 * Processes a claim result on the activity's handler; the result is a JSON object or a Kotlin
 * Result failure. Mode 0 handles an action-alarm prompt claim: it validates the delivery, records
 * its id, and launches the alarm prompt activity unless that delivery is already on screen. Any
 * other mode handles a batch of UI deliveries: it reports quarantine changes, then delivers the
 * batch from index 0 or, when the batch is empty, drains sentinel-pending work or schedules a
 * retry. Errors are reported and followed by a rescheduled check.
 */
package com.galnerio.client.runtime;

import android.content.Intent;

import java.util.Objects;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeliveryClaimResultHandler implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * The claimed JSONObject, null when mode 0 claimed nothing, or a Result.Failure carrying the
     * claim error.
     */
    public final Object result;

    public DeliveryClaimResultHandler(MainActivity activity, Object result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                MainActivity activity = this.activity;
                Object result = this.result;
                // Cleared first, so every exit of this branch, including the one for a destroyed
                // activity, ends the pending claim.
                activity.actionAlarmPending = false;
                if (activity.destroyed) {
                    return;
                }
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    MainActivity.reportFailure(
                            "ui_delivery.action_alarm_prompt_claim",
                            "UI_DELIVERY_ACTION_ALARM_PROMPT_CLAIM_FAILED",
                            error
                    );
                    activity.scheduleActionAlarmCheck();
                    return;
                }
                JSONObject delivery = (JSONObject) result;
                // A null result means no prompt was claimed; nothing is reported or rescheduled.
                if (delivery == null) {
                    return;
                }
                String id = delivery.optString("delivery_id");
                JSONObject payload2 = delivery.optJSONObject("payload");
                // Both a non-blank delivery_id and a payload object are required; optString
                // returns an empty value for a missing key, and isBlank rejects it.
                if (StringsKt.isBlank(id) || payload2 == null) {
                    MainActivity.reportFailure(
                            "ui_delivery.action_alarm_prompt_claim",
                            "UI_DELIVERY_ACTION_ALARM_PROMPT_INVALID",
                            null
                    );
                    activity.scheduleActionAlarmCheck();
                    return;
                }
                // Recorded before the launch and cleared again below if launching fails.
                activity.dismissedAlarmId = id;
                String currentDeliveryId = GalnerioActionAlarmActivity.deliveryId;
                // The prompt for this delivery is already on screen.
                if (Objects.equals(currentDeliveryId, id)) {
                    return;
                }
                Object launchResult;
                try {
                    Intent intent = new Intent(activity, GalnerioActionAlarmActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a prompt activity already on top of the
                    // task, passing the new extras to it instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // getString and getJSONObject throw JSONException when action_id, title or
                    // options is missing; that lands in the same failure path as a failed
                    // startActivity.
                    intent.putExtra("galnerio_action_id", payload2.getString("action_id"));
                    intent.putExtra("galnerio_alarm_delivery_id", id);
                    intent.putExtra("galnerio_alarm_title", payload2.getString("title"));
                    JSONObject options = payload2.getJSONObject("options");
                    intent.putExtra("galnerio_alarm_options_json", options.toString());
                    activity.startActivity(intent);
                    launchResult = Unit.INSTANCE;
                } catch (Throwable throwable) {
                    launchResult = ResultKt.createFailure(throwable);
                }
                Throwable launchError = launchResult instanceof Result.Failure ? ((Result.Failure) launchResult).exception : null;
                if (launchError != null) {
                    activity.dismissedAlarmId = null;
                    MainActivity.reportFailure(
                            "ui_delivery.action_alarm_prompt_launch",
                            "UI_DELIVERY_ACTION_ALARM_PROMPT_LAUNCH_FAILED",
                            launchError
                    );
                    activity.scheduleActionAlarmCheck();
                }
            }
            default -> {
                MainActivity activity = this.activity;
                Object result = this.result;
                if (activity.destroyed) {
                    activity.deliveryRunning = false;
                    return;
                }
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    MainActivity.reportFailure(
                            "ui_delivery.claim",
                            "UI_DELIVERY_CLAIM_FAILED",
                            error
                    );
                    activity.deliveryRunning = false;
                    activity.scheduleAlarmCheck(System.currentTimeMillis() + 1000L);
                    return;
                }
                JSONObject payload = (JSONObject) result;
                // The count is reported only when it changes and is above zero: 0 to 2 reports, 2
                // to 2 does not, and 2 to 0 only updates the stored count.
                long quarantined = payload.optLong("quarantined", 0L);
                if (quarantined != activity.lastQuarantinedCount) {
                    activity.lastQuarantinedCount = quarantined;
                    if (quarantined > 0L) {
                        MainActivity.reportFailure(
                                "ui_delivery.quarantine",
                                "UI_DELIVERY_QUARANTINED",
                                null
                        );
                    }
                }
                JSONArray deliveries = payload.optJSONArray("deliveries");
                if (deliveries == null) {
                    deliveries = new JSONArray();
                }
                // With nothing to deliver the pass ends here. A retry is scheduled only when
                // pending is above zero and next_retry_at is present and non-null: pending 3 with
                // next_retry_at set schedules a check at that timestamp, and pending 0 schedules
                // nothing.
                if (deliveries.length() == 0) {
                    activity.deliveryRunning = false;
                    if (activity.sentinelPending) {
                        activity.drainPendingDeliveries();
                        return;
                    }
                    long pending = payload.optLong("pending", 0L);
                    if (pending <= 0L || payload.isNull("next_retry_at")) {
                        return;
                    }
                    long retryAt = payload.optLong("next_retry_at");
                    activity.scheduleAlarmCheck(retryAt);
                    return;
                }
                // deliveryRunning is left true on this path.
                activity.deliverFrom(deliveries, 0);
            }
        }
    }
}
