package com.galnerio.client.runtime;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Settles one UI delivery on the worker, as reportDeliveryFailure hands it over: a success outcome
 * acks the delivery, a failure nacks it with code. The native answer then goes back to the
 * activity's handler (DispatchRunnable op 13), which reports a failed settlement and runs
 * onProcessed.
 */
public final class DeliveryFailureTask implements Function0 {
    public final Object outcome;
    public final String deliveryId;
    public final String code;
    public final MainActivity activity;
    public final Function0 onProcessed;

    public DeliveryFailureTask(Object outcome, String deliveryId, String code, MainActivity activity, Function0 onProcessed) {
        this.outcome = outcome;
        this.deliveryId = deliveryId;
        this.code = code;
        this.activity = activity;
        this.onProcessed = onProcessed;
    }

    @Override
    public final Object invoke() {
        Object settled = this.outcome instanceof Result.Failure
                ? GalnerioRustBridge.INSTANCE.nack_ui_delivery_gIAlu_s(this.deliveryId, this.code)
                : GalnerioRustBridge.INSTANCE.ack_ui_delivery_IoAF18A(this.deliveryId);
        this.activity.handler.post(new DispatchRunnable(settled, this.onProcessed, this.activity));
        return Unit.INSTANCE;
    }
}
