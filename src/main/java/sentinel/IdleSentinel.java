/*
 * Sentinel whose readiness is set from outside: start does nothing, stop clears active, and
 * isReady returns it. The field is volatile, so a write from another thread reaches isReady.
 */
package sentinel;

import kotlin.Unit;

/**
 * Placeholder sentinel for nfc: the reader itself runs in the activity. It turns ready when the
 * activity sends SENTINEL_TARGET_READY, which sets active.
 */
public final class IdleSentinel implements Record {
    public volatile boolean active;

    @Override
    public Object start() {
        return Unit.INSTANCE;
    }

    @Override
    public Object stop() {
        active = false;
        return Unit.INSTANCE;
    }

    @Override
    public boolean isReady() {
        return active;
    }
}
