/*
 * Worker body that hands the entry's key to the native UI delivery queue as the raw event.
 */
package scheduling;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import sentinel.StrategyEntry;

/**
 * Kind 3: worker of one sentinel UI delivery. The event is handed to the native UI delivery queue,
 * which persists it; a refusal is thrown so that the delivery callback sees a failure.
 */
public final class TaskCallable implements Function0<Unit> {
    public final int kind;
    public final StrategyEntry entry;

    public TaskCallable(int kind, StrategyEntry entry) {
        this.kind = kind;
        this.entry = entry;
    }

    @Override
    public Unit invoke() {
        // throwOnFailure rethrows the exception held in a Result.Failure receipt and ignores any
        // other value, so a refusal propagates to whoever invokes this function.
        ResultKt.throwOnFailure(GalnerioRustBridge.INSTANCE.enqueue_sentinel_ui_delivery_IoAF18A(entry.key));
        return Unit.INSTANCE;
    }
}
