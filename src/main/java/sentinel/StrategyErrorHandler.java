/*
 * Failure callback bound to one sentinel start. It holds the target, request and command, a Kotlin
 * ObjectRef with the sentinel, and a kind that picks the crash-vault origin. invoke only posts, so
 * every check and the teardown run on the main handler's thread, in order with the service's other
 * main-thread work.
 */
package sentinel;

import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.runtime.GalnerioCrashVault;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Failure callback of one running sentinel (kind 0 audio, 1 camera, 2 motion sensor, 3 significant
 * motion). It may be called on any thread; the work is posted to the service's main handler and
 * done only while the failing sentinel still owns its target for the same request: the failure is
 * recorded, an error event is emitted and the target is stopped.
 */
public final class StrategyErrorHandler implements Function1<Throwable, Unit> {
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final String sourceCommand;
    public final Ref.ObjectRef holder;
    public final int kind;

    public StrategyErrorHandler(GalnerioAlwaysArmedService service, String target, String requestId, String sourceCommand, Ref.ObjectRef holder, int kind) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Throwable failure) {
        // invoke returns at once; the failing thread never touches the service's target maps
        // itself.
        service.mainHandler.post(() -> handleFailure(failure));
        return Unit.INSTANCE;
    }

    private void handleFailure(Throwable failure) {
        // Identity check against the ObjectRef's current value. If the target was restarted with a
        // new sentinel, stopped, or taken by another request before this post ran, the stale
        // failure is dropped.
        if (service.activeTargets.get(target) != holder.element
                || !requestId.equals(service.targetRequestIds.get(target))) {
            return;
        }
        String origin;
        // Kind 2 and any unlisted kind use the sensor origin. For example, kind 1 on target camera
        // is recorded as always_armed.camera:camera.
        switch (kind) {
            case 0:
                origin = "always_armed.audio:";
                break;
            case 1:
                origin = "always_armed.camera:";
                break;
            case 3:
                origin = "always_armed.significant_motion:";
                break;
            default:
                origin = "always_armed.sensor:";
                break;
        }
        GalnerioCrashVault.record(origin + target, failure, false);
        // A failure without a message still produces an error event, using the fixed fallback
        // code.
        String message = failure.getMessage();
        service.emitSinapseEvent(
                target,
                requestId,
                sourceCommand,
                null,
                "error",
                message == null ? "SENTINEL_RUNTIME_FAILED" : message
        );
        // Deactivated before the notification refresh so the refresh no longer lists the target;
        // stopIfIdle comes last so it can find the service idle.
        service.deactivateTarget(target, true, true);
        service.updateNotification();
        service.stopIfIdle();
    }
}
