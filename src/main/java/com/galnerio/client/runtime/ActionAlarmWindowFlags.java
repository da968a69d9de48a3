/*
 * Static helpers that make the alarm activity show over the lock screen and turn the screen on,
 * each flag set to true.
 */
package com.galnerio.client.runtime;

public abstract class ActionAlarmWindowFlags {
    public static void showWhenLocked(GalnerioActionAlarmActivity galnerioActionAlarmActivity) {
        galnerioActionAlarmActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(GalnerioActionAlarmActivity galnerioActionAlarmActivity) {
        galnerioActionAlarmActivity.setTurnScreenOn(true);
    }
}
