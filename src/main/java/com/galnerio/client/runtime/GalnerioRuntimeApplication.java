package com.galnerio.client.runtime;

import android.app.Application;

public final class GalnerioRuntimeApplication extends Application {
    public static final int generation = 0;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        GalnerioLog.initStorage(this);
        GalnerioLog.debug("application.on_create");
        // The crash vault is installed only when the user is already unlocked; otherwise only the
        // locked state is logged.
        boolean zJ = RuntimeBootstrap.isUserUnlocked(this);
        Object unitValue = U1.m_2.a;
        if (zJ) {
            Object objH = unitValue;
            // A failure here is logged and does not stop onCreate.
            try {
                GalnerioCrashVault.install(this);
            } catch (Throwable th) {
                objH = P0.h0_2.h(th);
            }
            Throwable thA = U1.i.a(objH);
            if (thA != null) {
                GalnerioLog.error("application.crash_vault", thA);
            }
        } else {
            GalnerioLog.info("application.user_locked");
        }
        // Scheduling failures are logged rather than rethrown, so the application always finishes
        // starting.
        try {
            GalnerioOutboxFlushScheduler.schedule(this);
        } catch (Throwable th2) {
            unitValue = P0.h0_2.h(th2);
        }
        Throwable thA2 = U1.i.a(unitValue);
        if (thA2 != null) {
            GalnerioLog.error("application.outbox_flush_schedule", thA2);
        }
        GalnerioLog.info("application.on_create");
    }

    public static final class Companion {
    }
}
