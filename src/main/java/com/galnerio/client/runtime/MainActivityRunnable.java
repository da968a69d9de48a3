package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function0;

/**
 * Hands the raw event, persisted flag and completion callback unchanged to handleSentinelEvent, on
 * whichever thread runs this.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String rawEvent;
    public final boolean persisted;
    public final Function0 onProcessed;

    public MainActivityRunnable(MainActivity activity, String rawEvent, boolean persisted, Function0 onProcessed) {
        this.activity = activity;
        this.rawEvent = rawEvent;
        this.persisted = persisted;
        this.onProcessed = onProcessed;
    }

    @Override
    public final void run() {
        this.activity.handleSentinelEvent(this.rawEvent, this.persisted, this.onProcessed);
    }
}
