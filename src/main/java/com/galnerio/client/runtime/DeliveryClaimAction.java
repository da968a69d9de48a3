/*
 * Calls a claim on the bridge object and posts the result to the activity's handler, where a
 * DeliveryClaimResultHandler processes it. Mode 0 claims UI deliveries; any other mode claims the
 * action-alarm prompt.
 */
package com.galnerio.client.runtime;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeliveryClaimAction implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public DeliveryClaimAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 0 -> {
                Object result = GalnerioRustBridge.INSTANCE.claim_ui_deliveries_d1pmJ48();
                // The modes cross over: UI-delivery results go to the handler's default branch,
                // and alarm-prompt results go to its mode 0.
                activity.handler.post(
                        new DeliveryClaimResultHandler(activity, result, 1)
                );
                return Unit.INSTANCE;
            }
            default -> {
                Object result = GalnerioRustBridge.INSTANCE.claim_action_alarm_prompt_d1pmJ48();
                activity.handler.post(
                        new DeliveryClaimResultHandler(activity, result, 0)
                );
                return Unit.INSTANCE;
            }
        }
    }
}
