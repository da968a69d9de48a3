/*
 * Runs either the action-alarm check or the pending-delivery drain, chosen by step number. Steps 0
 * and 1 first null the activity field actionAlarmCheck or alarmRetry; step 2 and all other steps
 * run the same two actions without clearing anything.
 */
package com.galnerio.client.runtime;

public final class MainActivityTask implements Runnable {
    public final int step;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        int i = this.step;
        MainActivity activity = this.activity;
        switch (i) {
            case 0 -> {
                activity.actionAlarmCheck = null;
                activity.checkActionAlarm();
            }
            case 1 -> {
                activity.alarmRetry = null;
                activity.drainPendingDeliveries();
            }
            case 2 -> activity.checkActionAlarm();
            default -> {
                activity.drainPendingDeliveries();
            }
        }
    }
}
