/*
 * Main-thread callback whose invoke always casts target to the always-armed service, whatever kind
 * holds, and handles the outcome of a ledger restore.
 */
package handlers;

import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.runtime.GalnerioCrashVault;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 1: main-thread callback of the always-armed service's ledger restore. The restore runs once
 * the runtime core is ready; a core that cannot be made ready is recorded and the restore is left
 * to the next command.
 */
public final class HandlerTask implements Function1<Object, Unit> {
    public final int kind;
    public final Object target;

    public HandlerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Unit invoke(Object result) {
        GalnerioAlwaysArmedService service = (GalnerioAlwaysArmedService) target;
        // Cleared first on every outcome, so a later command can schedule the restore again.
        service.restoreScheduled = false;
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            GalnerioCrashVault.record("always_armed.ledger_restore", failure, false);
        } else if (!service.destroyed) {
            service.restoreDeliveryLedger();
        }
        // Runs on every path, so a service kept alive only for this pending restore can stop.
        service.stopIfIdle();
        return Unit.INSTANCE;
    }
}
