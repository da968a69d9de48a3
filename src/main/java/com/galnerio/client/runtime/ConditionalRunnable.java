/*
 * Adapts a Kotlin Function0 to Runnable; run invokes the action once, mode 0 and every other mode
 * take the same path, and the returned value is discarded.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function0;

public final class ConditionalRunnable implements Runnable {
    public final int mode;
    public final Function0 action;

    public ConditionalRunnable(int mode, Function0 action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0 -> {
                action.invoke();
            }
            default -> {
                action.invoke();
            }
        }
    }
}
