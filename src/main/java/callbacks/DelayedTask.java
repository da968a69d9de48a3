package callbacks;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import sentinel.StrategyEntry;

/**
 * Delayed work of the always-armed service. Kind 5: a parked SENTINEL_TARGET_READY expires after
 * 5 s if no activation of the same request consumed it. Kind 6: the delivery retry of one pending
 * event.
 */
public final class DelayedTask implements Runnable {
    public final GalnerioAlwaysArmedService service;
    public final StrategyEntry entry;
    public final String key;
    public final String requestId;
    public final int kind;

    public DelayedTask(GalnerioAlwaysArmedService service, String target, String requestId, int kind) {
        this.service = service;
        this.entry = null;
        this.key = target;
        this.requestId = requestId;
        this.kind = kind;
    }

    public DelayedTask(StrategyEntry entry, GalnerioAlwaysArmedService service, String eventId, int kind) {
        this.service = service;
        this.entry = entry;
        this.key = eventId;
        this.requestId = null;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 6) {
            if (entry.job == this) {
                entry.job = null;
            }
            service.deliverPending(key);
            return;
        }
        service.pendingTargets.remove(key, requestId);
        service.stopIfIdle();
    }
}
