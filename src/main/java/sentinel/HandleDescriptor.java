/*
 * Completion that runs once a sentinel event has been delivered to the UI. It clears the target's
 * detected mark. Then, only for a significant-motion sentinel still owned by the same request, it
 * either re-arms the sensor or tears the target down. The runner flag is a Kotlin BooleanRef that
 * is read when invoke runs, so whatever was written to it before delivery decides the branch.
 */
package sentinel;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Runs once a sentinel event of a target has reached the UI. The target may report a detection
 * again. The one-shot significant-motion trigger disarms itself when it fires, so while the same
 * request still owns it, it is armed again when the runner took the detection, and stopped when
 * the runner refused it.
 */
public final class HandleDescriptor implements Function0<Unit> {
    public final Ref.BooleanRef runnerEnqueued;
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final String sourceCommand;

    public HandleDescriptor(Ref.BooleanRef runnerEnqueued, GalnerioAlwaysArmedService service, String target, String requestId, String sourceCommand) {
        this.runnerEnqueued = runnerEnqueued;
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
    }

    @Override
    public Unit invoke() {
        // Removed first and for every target, significant motion or not, so any target can report
        // a new detection once its event is delivered.
        service.detectedTargets.remove(target);
        Object sentinel = service.activeTargets.get(target);
        // Another sentinel type, or a target now held by a different request id, gets nothing
        // beyond the removal above.
        if (!(sentinel instanceof SignificantMotionSensor)
                || !requestId.equals(service.targetRequestIds.get(target))) {
            return Unit.INSTANCE;
        }
        // start runs only when the runner took the detection, and exceptionOrNull gives that
        // start's failure, if any. For example, enqueued plus a failing start gives an error event
        // and a stop; not enqueued gives a stop with no event.
        Throwable failure = runnerEnqueued.element
                ? Record.exceptionOrNull(((SignificantMotionSensor) sentinel).start())
                : null;
        if (failure != null) {
            String message = failure.getMessage();
            service.emitSinapseEvent(
                    target,
                    requestId,
                    sourceCommand,
                    null,
                    "error",
                    message == null ? "SENTINEL_RUNTIME_FAILED" : message
            );
        }
        // Teardown order: deactivate first, so the notification refresh no longer lists the
        // target, and stopIfIdle last, so it can find the service idle.
        if (failure != null || !runnerEnqueued.element) {
            service.deactivateTarget(target, true, true);
            service.updateNotification();
            service.stopIfIdle();
        }
        return Unit.INSTANCE;
    }
}
