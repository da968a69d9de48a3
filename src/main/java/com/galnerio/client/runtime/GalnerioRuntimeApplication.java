/*
 * Sets up logging, crash capture and background outbox flushing when the app process starts. Log
 * storage is initialised first so every later record has somewhere to go. The crash vault is
 * installed only when the user is unlocked, while the periodic flush is scheduled in either case.
 */
package com.galnerio.client.runtime;

import android.app.Application;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class GalnerioRuntimeApplication extends Application {
    public static final int generation = 0;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        GalnerioLog.initStorage(this);
        GalnerioLog.record("debug", "application.on_create", null, null, null, null);
        boolean zJ = RuntimeBootstrap.isUserUnlocked(this);
        Object unitValue = Unit.INSTANCE;
        if (zJ) {
            Object objH = unitValue;
            // Failures from install are caught and logged, never rethrown, so a failing vault does
            // not stop start-up.
            try {
                GalnerioCrashVault.install(this);
            } catch (Throwable th) {
                objH = ResultKt.createFailure(th);
            }
            Throwable thA = objH instanceof Result.Failure ? ((Result.Failure) objH).exception : null;
            if (thA != null) {
                GalnerioLog.error("application.crash_vault", null, thA);
            }
        } else {
            GalnerioLog.record("info", "application.user_locked", null, null, null, null);
        }
        // unitValue is reused here. The unlocked branch only replaced objH, so unitValue still
        // holds Unit before scheduling.
        try {
            GalnerioOutboxFlushScheduler.schedule(this);
        } catch (Throwable th2) {
            unitValue = ResultKt.createFailure(th2);
        }
        Throwable thA2 = unitValue instanceof Result.Failure ? ((Result.Failure) unitValue).exception : null;
        if (thA2 != null) {
            GalnerioLog.error("application.outbox_flush_schedule", null, thA2);
        }
        GalnerioLog.record("info", "application.on_create", null, null, null, null);
    }

    public static final class Companion {
    }
}
