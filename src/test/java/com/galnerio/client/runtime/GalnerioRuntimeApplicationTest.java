package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.UserManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowGalnerioRustBridge;

/** J1 (process start) and J13 (periodic outbox flush). */
@RunWith(RobolectricTestRunner.class)
public class GalnerioRuntimeApplicationTest {

    /** The process start as the system runs it: Application.onCreate on a fresh process state. */
    private static GalnerioRuntimeApplication freshProcessStart(boolean unlocked) {
        GalnerioRuntimeApplication app = (GalnerioRuntimeApplication) RuntimeEnvironment.getApplication();
        StartExample.emulateDevice("arm64-v8a");
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(unlocked);
        GalnerioLog.logFile = null;
        GalnerioLog.currentSession = null;
        GalnerioCrashVault.installed = false;
        GalnerioCrashVault.preferences = null;
        Thread.setDefaultUncaughtExceptionHandler(null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        app.onCreate();
        return app;
    }

    private static String levelsOf(JSONArray entries, String origin) throws Exception {
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (origin.equals(entry.getString("origin"))) {
                levels.append(entry.getString("level")).append(' ');
            }
        }
        return levels.toString().trim();
    }

    @Test
    public void processStartOpensTheLogInstallsTheVaultAndEnqueuesTheFlush() throws Exception {
        GalnerioRuntimeApplication app = freshProcessStart(true);

        File log = new File(app.getFilesDir(), "galnerio-log.json");
        assertTrue(log.isFile());
        JSONObject onDisk = new JSONObject(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8"));
        assertEquals(1, onDisk.getInt("version"));
        JSONArray entries = GalnerioLog.snapshotOrFallback().getJSONObject("current").getJSONArray("entries");
        assertEquals("debug info", levelsOf(entries, "application.on_create"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportingHandler);
        assertTrue(GalnerioCrashVault.installed);

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("galnerio.outbox.flush.periodic").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(30 * 60 * 1000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertTrue(work.get(0).getConstraints().requiresDeviceIdle());
        assertTrue(work.get(0).getConstraints().requiresBatteryNotLow());
        // KEEP: a second start leaves the enqueued flush as it is.
        app.onCreate();
        List<WorkInfo> again = WorkManager.getInstance(app).getWorkInfosForUniqueWork("galnerio.outbox.flush.periodic").get();
        assertEquals(1, again.size());
        assertEquals(work.get(0).getId(), again.get(0).getId());
    }

    @Test
    public void aLockedUserStartsWithoutTheVault() throws Exception {
        freshProcessStart(false);

        JSONArray entries = GalnerioLog.snapshotOrFallback().getJSONObject("current").getJSONArray("entries");
        assertEquals("info", levelsOf(entries, "application.user_locked"));
        assertFalse(GalnerioCrashVault.installed);
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportingHandler);
    }

    @Test
    public void theFlushWorkerBootstrapsThenNudgesTheOutbox() throws Exception {
        GalnerioRuntimeApplication app = freshProcessStart(true);

        ListenableWorker.Result result = TestWorkerBuilder.from(app, GalnerioOutboxFlushWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        assertTrue(RuntimeBootstrap.storageReady);
        assertEquals(app.getDataDir().getAbsolutePath(), ShadowGalnerioRustBridge.installedDataDir);

        // While the user is locked nothing starts and the run fails.
        StartExample.emulateDevice("arm64-v8a");
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        result = TestWorkerBuilder.from(app, GalnerioOutboxFlushWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
        assertEquals(ListenableWorker.Result.failure(), result);
        assertFalse(RuntimeBootstrap.storageReady);
        // A failed bootstrap (no arm64) ends the run before the nudge.
        StartExample.emulateDevice("x86_64");
        result = TestWorkerBuilder.from(app, GalnerioOutboxFlushWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
        assertEquals(ListenableWorker.Result.failure(), result);
    }
}
