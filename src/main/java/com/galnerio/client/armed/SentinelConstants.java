package com.galnerio.client.armed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Boot re-arm of the persistent sentinel, read from the service's saved configuration
 * (prefs galnerio_always_armed: enabled, targets, rearm_pending).
 */
public final class SentinelConstants {
    public static final String PREFS_NAME = "galnerio_always_armed";
    public static final String ACTION_RESTORE = "com.galnerio.client.SENTINEL_RESTORE";

    private SentinelConstants() {
    }

    public static Set<String> sourceSet(String... sources) {
        return SetsKt.setOf(sources);
    }

    /**
     * Returns null when nothing is configured, a SENTINEL_RESTORE intent for the service when the
     * saved targets are all low-power ones, or a failure. A configuration naming anything else is
     * cleared and reported as SENTINEL_BOOT_CONFIGURATION_INVALID. Before the intent is returned,
     * rearm_pending is saved, so a re-arm that does not get through is retried from the activity;
     * the service's restore removes it again.
     */
    public static Object loadPendingIntent(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
            if (!preferences.getBoolean("enabled", false)) {
                return null;
            }
            String configured = preferences.getString("targets", null);
            List<String> targets = new ArrayList<String>();
            for (String part : (configured == null ? "" : configured).split(",", -1)) {
                String target = StringsKt.trim((CharSequence) part).toString();
                if (target.length() > 0) {
                    targets.add(target);
                }
            }
            if (targets.isEmpty() || !GalnerioAlwaysArmedService.significantMotionOnly.containsAll(targets)) {
                if (!preferences.edit()
                        .remove("enabled")
                        .remove("targets")
                        .remove("rearm_pending")
                        .commit()) {
                    throw new IllegalStateException("SENTINEL_BOOT_CONFIGURATION_CLEAR_FAILED");
                }
                throw new IllegalStateException("SENTINEL_BOOT_CONFIGURATION_INVALID");
            }
            if (!preferences.edit().putBoolean("rearm_pending", true).commit()) {
                throw new IllegalStateException("SENTINEL_BOOT_CONFIGURATION_PERSIST_FAILED");
            }
            return new Intent(context, GalnerioAlwaysArmedService.class).setAction(ACTION_RESTORE);
        } catch (Throwable error) {
            return ResultKt.createFailure(error);
        }
    }

    public static void dispatchIntent(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
