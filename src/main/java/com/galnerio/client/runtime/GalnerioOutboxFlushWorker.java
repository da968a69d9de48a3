package com.galnerio.client.runtime;

import android.app.Application;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galnerio.client.input.GalnerioRustBridge;


public final class GalnerioOutboxFlushWorker extends Worker {
    public GalnerioOutboxFlushWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Every early exit returns a failure result, which leaves the periodic schedule in place;
     * success is returned only when the flush nudge's result is not a Result.Failure.
     */
    @Override
    public final ListenableWorker.Result doWork() {
        Context applicationContext = getApplicationContext();
        // Checked first, so nothing is started while user storage is still locked.
        if (!RuntimeBootstrap.isUserUnlocked(applicationContext)) {
            return ListenableWorker.Result.failure();
        }
        Application application;
        if (applicationContext instanceof Application) {
            application = (Application) applicationContext;
        } else {
            application = null;
        }
        if (application == null) {
            return ListenableWorker.Result.failure();
        }
        // A failed start-up result ends the run before the flush is nudged.
        if (RuntimeBootstrap.startRuntime(application) instanceof kotlin.Result.Failure) {
            return ListenableWorker.Result.failure();
        }
        if (!(GalnerioRustBridge.INSTANCE.nudge_outbox_flush_d1pmJ48() instanceof kotlin.Result.Failure)) {
            return ListenableWorker.Result.success();
        }
        return ListenableWorker.Result.failure();
    }
}
