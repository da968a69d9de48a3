/*
 * Mutable delivery state for one sentinel event. The key, the rearm data and the completion are
 * fixed, while the flags, the retry job and the attempt count change as deliveries are tried.
 * Nothing here is synchronized.
 */
package sentinel;

import callbacks.DelayedTask;

import kotlin.jvm.functions.Function0;

/**
 * One sentinel event waiting for UI delivery. active: already written to the ledger. stopped: a
 * delivery is in flight. job: the queued retry, if any. attempts: failed deliveries so far.
 */
public final class StrategyEntry {
    public final String key;
    public final String rearmTarget;
    public final boolean rearm;
    public final Function0 onDelivered;
    public boolean active;
    public boolean stopped;
    public DelayedTask job;
    public int attempts;

    public StrategyEntry(String key, String rearmTarget, boolean rearm, Function0 onDelivered, boolean persisted) {
        this.key = key;
        this.rearmTarget = rearmTarget;
        this.rearm = rearm;
        this.onDelivered = onDelivered;
        // An event restored from the ledger starts out marked as already written.
        this.active = persisted;
    }
}
