package com.galnerio.client.runtime;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class GalnerioOutboxFlushScheduler {
    /**
     * Enqueues the periodic flush under a fixed unique name with the KEEP policy, so calling this
     * on every start leaves an already enqueued job as it is.
     */
    public static void schedule(GalnerioRuntimeApplication application) {
        // The flush runs whether or not a network is available, while the device is idle and the
        // battery is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(true)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(false)
                .build();
        // 30 minutes is 1,800,000 ms, above the 900,000 ms minimum, so no clamping applies: the
        // interval stays 1,800,000 ms and the flex stays equal to the interval.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GalnerioOutboxFlushWorker.class, 30L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(application)
                .enqueueUniquePeriodicWork("galnerio.outbox.flush.periodic", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
