package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function0;

/**
 * Hands the action name, force flag and completion callback unchanged to handleSentinelEvent, on
 * whichever thread runs this.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String actionName;
    public final boolean force;
    public final Function0 onComplete;

    public MainActivityRunnable(MainActivity mainActivity, String str, boolean z, Function0 function0) {
        this.activity = mainActivity;
        this.actionName = str;
        this.force = z;
        this.onComplete = function0;
    }

    @Override
    public final void run() {
        this.activity.handleSentinelEvent(this.actionName, this.force, this.onComplete);
    }
}
