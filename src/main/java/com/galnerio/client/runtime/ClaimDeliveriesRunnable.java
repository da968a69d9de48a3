/*
 * Begins one pass of UI delivery claiming for the activity: it handles the current intent, then
 * hands the claim to a worker, or, if the UI is not ready, schedules another check one second
 * later.
 */
package com.galnerio.client.runtime;

public final class ClaimDeliveriesRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean uiReady;

    public ClaimDeliveriesRunnable(MainActivity activity, boolean uiReady) {
        this.activity = activity;
        this.uiReady = uiReady;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (activity.destroyed) {
            activity.deliveryRunning = false;
            return;
        }
        if (!uiReady) {
            activity.deliveryRunning = false;
            activity.scheduleAlarmCheck(System.currentTimeMillis() + 1000L);
            return;
        }
        activity.handleSentinelIntent(activity.getIntent());
        // deliveryRunning is reset on every exit that does not hand off to the worker; on the
        // handoff path it stays true for the posted result handler to clear.
        boolean started = activity.executeOnWorker(new DeliveryClaimAction(activity, 0));
        if (!started) {
            activity.deliveryRunning = false;
            activity.scheduleAlarmCheck(System.currentTimeMillis() + 1000L);
        }
    }
}
