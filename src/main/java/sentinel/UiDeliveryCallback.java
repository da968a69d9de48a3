/*
 * Handles the outcome of one attempt to hand a sentinel event to the UI, given as a boxed Kotlin
 * Result. A failure leaves the event in the ledger and in pendingDeliveries and passes the same
 * entry to the retry scheduler. A success finishes the event in a fixed order: broadcast, ledger
 * removal, pending removal, completion, then notification refresh and idle check.
 */
package sentinel;

import android.content.Intent;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Main-thread callback of one UI delivery. A failure queues a retry with backoff. On success the
 * event is broadcast to the activity as persisted, removed from the ledger and from the pending
 * deliveries, and its completion runs.
 */
public final class UiDeliveryCallback implements Function1<Object, Unit> {
    public final GalnerioAlwaysArmedService service;
    public final String eventId;
    public final StrategyEntry entry;

    public UiDeliveryCallback(GalnerioAlwaysArmedService service, String eventId, StrategyEntry entry) {
        this.service = service;
        this.eventId = eventId;
        this.entry = entry;
    }

    @Override
    public Unit invoke(Object result) {
        // Cleared before anything else on both paths, so the entry no longer counts as in flight
        // when a retry or a redelivery looks at it.
        entry.stopped = false;
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            GalnerioAlwaysArmedService.reportError(
                    "always_armed.ui_delivery",
                    "SENTINEL_UI_DELIVERY_FAILED",
                    failure
            );
            service.scheduleDeliveryRetry(eventId, entry);
            return Unit.INSTANCE;
        }
        service.sendBroadcast(new Intent("com.galnerio.client.SENTINEL_EVENT")
                .setPackage(service.getPackageName())
                .putExtra("payload", entry.key)
                .putExtra("ui_delivery_persisted", true));
        // A failed ledger removal is only reported; the event still counts as delivered and the
        // steps below still run.
        try {
            DeliveryLedger.removeEvent(service.getApplicationContext(), eventId);
        } catch (Throwable error) {
            GalnerioAlwaysArmedService.reportError(
                    "always_armed.ui_delivery_ledger_remove",
                    "SENTINEL_DELIVERY_LEDGER_REMOVE_FAILED",
                    error
            );
        }
        // The two-argument remove drops the id only while it still maps to this entry, so a newer
        // entry stored under the same id survives.
        service.pendingDeliveries.remove(eventId, entry);
        // The completion runs after the pending removal, so a re-arm it triggers sees the delivery
        // already gone.
        entry.onDelivered.invoke();
        service.updateNotification();
        service.stopIfIdle();
        return Unit.INSTANCE;
    }
}
