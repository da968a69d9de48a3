/*
 * Completes one start id after the runtime core was asked to get ready. result is a Kotlin Result
 * in boxed form, where a Failure carries the exception. The start id is released first, then the
 * intent is routed and the ledger restore is scheduled. stopIfIdle runs last, so a start that
 * armed nothing lets the service end.
 */
package sentinel;

import android.content.Intent;

import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.runtime.GalnerioCrashVault;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Main-thread callback once the runtime core is ready for one start id. A SENTINEL_START runs
 * handleStart with its own intent; a restore (SENTINEL_RESTORE or a sticky restart) runs it as a
 * persistent "#always-armed" request for the saved low-power targets. When the core cannot be
 * made ready, an error event is emitted and this start id stops. In every case the ledger restore
 * is then scheduled.
 */
public final class RuntimeReadyRestore implements Function1<Object, Unit> {
    public final GalnerioAlwaysArmedService service;
    public final int startId;
    public final Intent source;
    public final int kind;

    public RuntimeReadyRestore(GalnerioAlwaysArmedService service, int startId, Intent source, int kind) {
        this.service = service;
        this.startId = startId;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result) {
        // Released before the destroyed check, so a callback that arrives after destruction still
        // leaves startIds without this id.
        service.startIds.remove(startId);
        if (service.destroyed) {
            return Unit.INSTANCE;
        }
        // A null intent, as on a sticky restart, or any action other than SENTINEL_START takes the
        // restore path below.
        boolean start = source != null && "com.galnerio.client.SENTINEL_START".equals(source.getAction());
        String requestId = source == null ? null : source.getStringExtra("request_id");
        if (requestId == null) {
            // Generated when the intent gives no id, for example always_armed_restore_ followed by
            // the current epoch milliseconds. A re-arm uses this id for every event it emits.
            requestId = "always_armed_restore_" + System.currentTimeMillis();
        }
        String sourceCommand = source == null ? null : source.getStringExtra("source_command");
        if (sourceCommand == null) {
            // The default command names the path taken: the diagnostics start command for an
            // explicit start, #always-armed for a restore.
            sourceCommand = start ? "run:diagnostics/sentinel/start" : "#always-armed";
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            GalnerioCrashVault.record("always_armed.runtime_ready", failure, false);
            String message = failure.getMessage();
            service.emitErrorEvent(requestId, sourceCommand, message == null ? "RUNTIME_NOT_READY" : message);
            // stopSelf with a start id stops the service only if no later start id has arrived, so
            // newer starts still in flight keep it running.
            service.stopSelf(startId);
        } else if (start) {
            service.handleStart(source);
        } else {
            List<String> targets = new ArrayList<String>();
            // Only saved targets in significantMotionOnly are re-armed; the test's saved
            // significant_motion and gyro re-arm only significant_motion.
            for (Object target : service.loadConfiguredTargets()) {
                if (GalnerioAlwaysArmedService.significantMotionOnly.contains(target)) {
                    targets.add((String) target);
                }
            }
            // With no such target nothing is armed, and stopIfIdle below may end the service.
            if (!targets.isEmpty()) {
                // The restore goes through the same handleStart path as a caller's start, marked
                // persistent, so it meets the same checks and emits the same error events.
                service.handleStart(new Intent(service, GalnerioAlwaysArmedService.class)
                        .setAction("com.galnerio.client.SENTINEL_START")
                        .putExtra("targets", String.join(",", targets))
                        .putExtra("request_id", requestId)
                        .putExtra("source_command", sourceCommand)
                        .putExtra("persistent", true));
            }
        }
        // Scheduled on every path, the failure path included, so ledger events are redelivered
        // even when the core or the re-arm failed.
        service.scheduleLedgerRestore();
        service.stopIfIdle();
        return Unit.INSTANCE;
    }
}
