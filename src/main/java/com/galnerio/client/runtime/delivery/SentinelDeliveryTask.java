/*
 * Worker side of a sentinel event hand-off: invoke passes the raw event to the native bridge. It
 * then posts a ShareIngressAlarmTask to the activity's handler, carrying the bridge's receipt
 * together with the event id, raw event and completion, so the outcome is handled on that
 * handler's thread.
 */
package com.galnerio.client.runtime.delivery;

import com.galnerio.client.input.GalnerioRustBridge;
import com.galnerio.client.runtime.MainActivity;
import com.galnerio.client.runtime.ShareIngressAlarmTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Hands a sentinel event that is not persisted yet to the native UI-delivery queue, on the worker.
 * The receipt goes back to the activity's handler (ShareIngressAlarmTask mode 3): success clears
 * the event's retry and drains, failure schedules a retry of the same raw event.
 */
public final class SentinelDeliveryTask implements Function0 {
    public final String rawEvent;
    public final MainActivity activity;
    public final String eventId;
    public final Function0 onProcessed;

    public SentinelDeliveryTask(String rawEvent, MainActivity activity, String eventId, Function0 onProcessed) {
        this.rawEvent = rawEvent;
        this.activity = activity;
        this.eventId = eventId;
        this.onProcessed = onProcessed;
    }

    @Override
    public final Object invoke() {
        // The receipt is not inspected here; the posted task decides between success and failure.
        Object receipt = GalnerioRustBridge.INSTANCE.enqueue_sentinel_ui_delivery_IoAF18A(this.rawEvent);
        // The raw event travels along so that a failure can be retried with the identical payload.
        this.activity.handler.post(new ShareIngressAlarmTask(receipt, this.activity, this.eventId, this.onProcessed, this.rawEvent));
        return Unit.INSTANCE;
    }
}
