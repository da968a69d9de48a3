package com.galnerio.client.runtime;

import android.app.Application;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galnerio.client.input.GalnerioRustBridge;

public final class GalnerioOutboxFlushWorker extends Worker {
    public GalnerioOutboxFlushWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Every early exit returns C0.x_2; C0.y_2 is returned only when the flush nudge's result is
     * not a U1.h_2.
     */
    @Override
    public final C0.z_2 c() {
        int generation = GalnerioRuntimeApplication.generation;
        Context applicationContext = this.a;
        // Checked first, so nothing is started while user storage is still locked.
        if (!RuntimeBootstrap.isUserUnlocked(applicationContext)) {
            return new C0.x_2();
        }
        Application application;
        if (applicationContext instanceof Application) {
            application = (Application) applicationContext;
        } else {
            application = null;
        }
        if (application == null) {
            return new C0.x_2();
        }
        // A start-up result of type U1.h_2 ends the run before the flush is nudged.
        if (RuntimeBootstrap.ensureStarted(application) instanceof U1.h_2) {
            return new C0.x_2();
        }
        if (!(GalnerioRustBridge.INSTANCE.nudge_outbox_flush_d1pmJ48() instanceof U1.h_2)) {
            return new C0.y_2();
        }
        return new C0.x_2();
    }
}
