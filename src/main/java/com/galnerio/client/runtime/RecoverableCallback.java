/*
 * Carries a readiness result and its callback to the main thread as one Runnable.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function1;

/**
 * Hands a RuntimeCoreReadiness result to its callback on the main thread. A throw from the
 * callback is recorded in the crash vault instead of crashing the main thread.
 */
public final class RecoverableCallback implements Runnable {
    public final Function1<Object, ?> block;
    public final Object result;
    public final String phase;

    public RecoverableCallback(Function1<Object, ?> block, Object result, String phase) {
        this.block = block;
        this.result = result;
        this.phase = phase;
    }

    @Override
    public void run() {
        try {
            block.invoke(result);
        } catch (Throwable throwable) {
            // The phase names the record, so phase start gives
            // runtime_core_readiness.start.callback; the throwable is not rethrown, so the main
            // thread goes on with later work.
            GalnerioCrashVault.record("runtime_core_readiness." + phase + ".callback", throwable, false);
        }
    }
}
