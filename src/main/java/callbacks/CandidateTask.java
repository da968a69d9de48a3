package callbacks;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import org.json.JSONObject;

/**
 * Main-thread result of one candidate normalization, applied only while the request still owns the
 * target. Kind 2: the native normalization failed. Kind 3: the candidate was invalid. Both emit an
 * error event and stop the target. Kind 4: a valid signal, emitted as a detection.
 */
public final class CandidateTask implements Runnable {
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final String sourceCommand;
    public final Throwable failure;
    public final JSONObject signal;
    public final int kind;

    public CandidateTask(GalnerioAlwaysArmedService service, String target, String requestId, Throwable failure, String sourceCommand, int kind) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
        this.failure = failure;
        this.signal = null;
        this.kind = kind;
    }

    public CandidateTask(GalnerioAlwaysArmedService service, String target, String requestId, String sourceCommand, JSONObject signal, int kind) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
        this.failure = null;
        this.signal = signal;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!requestId.equals(service.targetRequestIds.get(target))) {
            return;
        }
        if (kind == 4) {
            service.emitSinapseEvent(target, requestId, sourceCommand, signal, "detected", null);
            return;
        }
        String message = failure == null ? null : failure.getMessage();
        String code = message != null
                ? message
                : kind == 3 ? "INVALID_NORMALIZED_SENTINEL_CANDIDATE" : "SENTINEL_NORMALIZATION_FAILED";
        service.emitSinapseEvent(target, requestId, sourceCommand, null, "error", code);
        service.deactivateTarget(target, true, true);
        service.updateNotification();
        service.stopIfIdle();
    }
}
