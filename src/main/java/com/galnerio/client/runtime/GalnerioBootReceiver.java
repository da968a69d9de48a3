/*
 * Reacts to boot-completed, locked-boot, user-unlocked and package-replaced broadcasts by starting
 * a background worker thread. It does so only when the user is unlocked and no boot run is already
 * marked in progress. goAsync keeps the broadcast pending, and the pending result is handed to the
 * worker. If the thread cannot be started, the receiver resets the flag, finishes the broadcast
 * and records the failure.
 */
package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class GalnerioBootReceiver extends BroadcastReceiver {
    public static final Set bootActions;
    public static final Set bootErrorCodes;
    /**
     * Process-wide guard allowing one worker start at a time; this class resets it only when the
     * thread fails to start.
     */
    public static final AtomicBoolean bootInProgress;

    static {
        bootInProgress = new AtomicBoolean(false);
        bootActions = new LinkedHashSet<>(Arrays.asList(new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_USER_UNLOCKED, Intent.ACTION_MY_PACKAGE_REPLACED}));
        bootErrorCodes = new LinkedHashSet<>(Arrays.asList(new String[]{"RUNTIME_NOT_READY", "SENTINEL_BOOT_CONFIGURATION_CLEAR_FAILED", "SENTINEL_BOOT_CONFIGURATION_PERSIST_FAILED", "SENTINEL_BOOT_CONFIGURATION_INVALID"}));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null && intent != null) {
                String action = intent.getAction();
                if (action != null && bootActions.contains(action)) {
                    // Broadcasts that arrive while the user is locked are ignored. compareAndSet
                    // lets only one concurrent receiver win, and the losers return without
                    // starting anything.
                    if (RuntimeBootstrap.isUserUnlocked(applicationContext) && bootInProgress.compareAndSet(false, true)) {
                        // goAsync must be called inside onReceive; the broadcast stays open until
                        // finish is called on this result.
                        BroadcastReceiver.PendingResult result = this.goAsync();
                        Thread thread = new Thread(new DispatchRunnable(10, applicationContext, result), "aurelo-sentinel-boot");
                        Object outcome;
                        try {
                            thread.start();
                            outcome = Unit.INSTANCE;
                        }
                        catch (Throwable throwable) {
                            outcome = ResultKt.createFailure(throwable);
                        }
                        Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                        if (failure != null) {
                            // Resets the flag so a later broadcast can retry, then finishes the
                            // pending result so the broadcast does not stay open.
                            bootInProgress.set(false);
                            result.finish();
                            IllegalStateException error = new IllegalStateException("SENTINEL_BOOT_WORKER_FAILED");
                            // Keeps the original start failure attached as a suppressed exception
                            // to the recorded error.
                            error.addSuppressed(failure);
                            GalnerioCrashVault.record("sentinel.boot_worker", error, false);
                        }
                    }
                }
            }
        }
    }

    public static final class Companion {}
}
