package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GalnerioBootReceiver extends BroadcastReceiver {
    public static final Set bootActions;
    public static final Set bootErrorCodes;
    /**
     * Several boot actions can arrive for one boot. This flag lets only one worker run at a time.
     */
    public static final AtomicBoolean bootInProgress;

    static {
        bootInProgress = new AtomicBoolean(false);
        bootActions = V1.i.k0(new String[]{"android.intent.action.BOOT_COMPLETED", "android.intent.action.LOCKED_BOOT_COMPLETED", "android.intent.action.USER_UNLOCKED", "android.intent.action.MY_PACKAGE_REPLACED"});
        bootErrorCodes = V1.i.k0(new String[]{"RUNTIME_NOT_READY", "SENTINEL_BOOT_CONFIGURATION_CLEAR_FAILED", "SENTINEL_BOOT_CONFIGURATION_PERSIST_FAILED", "SENTINEL_BOOT_CONFIGURATION_INVALID"});
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null && intent != null) {
                String action = intent.getAction();
                if (action != null && bootActions.contains(action)) {
                    int applicationState = GalnerioRuntimeApplication.state;
                    // Nothing starts before the user is unlocked. The compareAndSet claims the
                    // single worker slot, and later broadcasts skip while it is held.
                    if (RuntimeBootstrap.isUserUnlocked(applicationContext) && bootInProgress.compareAndSet(false, true)) {
                        // goAsync keeps the broadcast alive while the thread works. The result
                        // must be finished exactly once: here on failure, otherwise by the worker
                        // it is handed to.
                        BroadcastReceiver.PendingResult result = this.goAsync();
                        Thread thread = new Thread(new DispatchRunnable(10, applicationContext, result), "aurelo-sentinel-boot");
                        Object outcome;
                        try {
                            thread.start();
                            outcome = U1.m_2.a;
                        }
                        catch (Throwable throwable) {
                            outcome = P0.h0_2.h(throwable);
                        }
                        Throwable failure = U1.i.a(outcome);
                        if (failure != null) {
                            // After a failed start, the flag is released so a later boot action
                            // can retry, and the pending broadcast is not left open.
                            bootInProgress.set(false);
                            result.finish();
                            GalnerioCrashVault vault = GalnerioCrashVault.INSTANCE;
                            IllegalStateException error = new IllegalStateException("SENTINEL_BOOT_WORKER_FAILED");
                            D0.z_2.b(error, failure);
                            GalnerioCrashVault.report("sentinel.boot_worker", error, false);
                        }
                    }
                }
            }
        }
    }

    public static final class Companion {}
}
