/*
 * Runs the client runtime's staged startup and keeps a shared, volatile snapshot of its progress,
 * error and build/device details. startRuntime holds LOCK and writes each stage into the snapshot
 * before running it. When a stage throws, toTypedFailure turns the failure and the recorded stage
 * into a typed RuntimeBootstrapException, and that typed error picks the failure state. Once
 * storage is open, storageReady lets later calls skip the stages, and onTauriStartFailed reports a
 * later start failure without clearing it. Every written snapshot passes through refreshSnapshot,
 * and currentSnapshot lets callers read a refreshed copy without taking the lock.
 */
package com.galnerio.client.runtime;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.UserManager;
import android.system.Os;
import android.system.OsConstants;

import com.galnerio.client.input.GalnerioRustBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.text.StringsKt;

public final class RuntimeBootstrap {

    /**
     * Set only after every stage through storage open has succeeded, and cleared on any stage
     * failure; while it is true, startRuntime returns early without repeating the stages.
     */
    public static volatile boolean storageReady;

    /**
     * Read here to choose READY over LOADING on the early path; cleared on any bootstrap failure
     * and by onTauriStartFailed.
     */
    public static volatile boolean tauriStarted;

    /**
     * Serialises startRuntime and onTauriStartFailed so their read-modify-write updates of
     * snapshot and the flags cannot interleave; readers of snapshot do not take it.
     */
    public static final Object LOCK = new Object();

    /**
     * Starting value: IDLE, retryable, with the placeholder id "boot_pending" and unknown version,
     * channel, ABI and page size until the first refresh.
     */
    public static volatile RuntimeBootstrapSnapshot snapshot =
        new RuntimeBootstrapSnapshot(
            RuntimeBootstrapState.IDLE,
            null,
            null,
            true,
            "boot_pending",
            null,
            0L,
            "android_unknown",
            "unknown",
            "unknown",
            0L
        );

    /**
     * With a null context the stored snapshot comes back as is; otherwise a refreshed copy is
     * returned and the field itself is left unchanged.
     */
    public static RuntimeBootstrapSnapshot currentSnapshot(Context context) {
        RuntimeBootstrapSnapshot current = snapshot;
        if (context == null) {
            return current;
        }
        return refreshSnapshot(context, current);
    }

    /**
     * Returns the resulting snapshot, or a failed result holding the
     * RuntimeBootstrapException.
     */
    public static Object startRuntime(Application application) {
        synchronized (LOCK) {
            // Storage is already open, so no stage runs again. If the start step has not
            // succeeded, the snapshot goes back to LOADING at TAURI_START with a new correlation
            // id, which is also what a retry after onTauriStartFailed gets.
            if (storageReady) {
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        tauriStarted ? RuntimeBootstrapState.READY
                            : RuntimeBootstrapState.LOADING,
                        tauriStarted ? null : RuntimeBootstrapStage.TAURI_START,
                        null,
                        !tauriStarted,
                        tauriStarted ? snapshot.correlationId : newCorrelationId(),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2016
                    )
                );
                // Success returns the snapshot itself rather than a wrapper, while a failure is
                // returned as a Result.Failure, so callers check for that type, as the native load
                // check below does.
                return snapshot;
            }

            // A fatal, non-retryable failure is returned straight away, carrying the stored error
            // or RUNTIME_NOT_READY if none, without running any stage again.
            if (
                snapshot.state == RuntimeBootstrapState.FATAL_FAILURE &&
                    !snapshot.retryable
            ) {
                RuntimeBootstrapError error =
                    snapshot.error != null
                        ? snapshot.error
                        : RuntimeBootstrapError.RUNTIME_NOT_READY;
                return ResultKt.createFailure(new RuntimeBootstrapException(error, false, null));
            }

            // One id per bootstrap attempt; it is also handed to the storage migration.
            String correlationId = newCorrelationId();
            RuntimeBootstrapStage stage = RuntimeBootstrapStage.PREFLIGHT;
            snapshot = refreshSnapshot(
                application,
                RuntimeBootstrapSnapshot.copy(
                    snapshot,
                    RuntimeBootstrapState.LOADING,
                    stage,
                    null,
                    true,
                    correlationId,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    2016
                )
            );

            // Each stage below first writes itself into the snapshot and then runs; the outer
            // catch reads snapshot.stage, so this order is what lets a failure be blamed on the
            // right stage.
            try {
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        stage,
                        null,
                        false,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2040
                    )
                );
                GalnerioLog.bootStep("runtime.bootstrap.preflight");
                // Every stage's inner catch only logs the failure under that stage's tag and
                // rethrows it to the outer catch.
                try {
                    // A missing UserManager counts as locked; this failure is retryable and ends
                    // in WAITING_FOR_UNLOCK.
                    if (!isUserUnlocked(application)) {
                        throw new RuntimeBootstrapException(
                            RuntimeBootstrapError.RUNTIME_USER_LOCKED,
                            true,
                            null
                        );
                    }
                    GalnerioLog.initStorage(application);
                    boolean abiSupported = false;
                    // arm64-v8a may appear anywhere in the supported list, not only first; without
                    // it the failure is not retryable and becomes FATAL_FAILURE.
                    for (String it : Build.SUPPORTED_ABIS) {
                        if ("arm64-v8a".equals(it)) {
                            abiSupported = true;
                            break;
                        }
                    }
                    if (!abiSupported) {
                        throw new RuntimeBootstrapException(
                            RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED,
                            false,
                            null
                        );
                    }
                    GalnerioLog.bootOk("runtime.bootstrap.preflight");
                } catch (Throwable ex) {
                    GalnerioLog.bootFail("runtime.bootstrap.preflight", ex);
                    throw ex;
                }

                stage = RuntimeBootstrapStage.NATIVE_LOAD;
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        stage,
                        null,
                        false,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2040
                    )
                );
                GalnerioLog.bootStep("runtime.bootstrap." + "native_load");
                try {
                    // The call returns a Result.Failure when loading fails; its exception becomes
                    // the cause of a non-retryable RUNTIME_NATIVE_LOAD_FAILED, which also ends in
                    // FATAL_FAILURE.
                    Object loadResult = GalnerioRustBridge.INSTANCE.load_native_library_d1pmJ48();
                    Throwable ex = loadResult instanceof Result.Failure
                        ? ((Result.Failure) loadResult).exception : null;
                    if (ex != null) {
                        throw new RuntimeBootstrapException(
                            RuntimeBootstrapError.RUNTIME_NATIVE_LOAD_FAILED,
                            false,
                            ex
                        );
                    }
                    GalnerioLog.bootOk("runtime.bootstrap." + "native_load");
                } catch (Throwable ex) {
                    GalnerioLog.bootFail("runtime.bootstrap." + "native_load", ex);
                    throw ex;
                }

                stage = RuntimeBootstrapStage.KEYSTORE_BIND;
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        stage,
                        null,
                        false,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2040
                    )
                );
                GalnerioLog.bootStep("runtime.bootstrap." + "keystore_bind");
                try {
                    // The crash vault is installed in this stage, ahead of the keystore; a false
                    // keystore install is a retryable RUNTIME_KEYSTORE_FAILED.
                    GalnerioCrashVault.install(application);
                    Context context =
                        application.getApplicationContext();
                    if (!GalnerioKeyStore.install(context)) {
                        throw new RuntimeBootstrapException(
                            RuntimeBootstrapError.RUNTIME_KEYSTORE_FAILED,
                            true,
                            null
                        );
                    }
                    GalnerioLog.bootOk("runtime.bootstrap." + "keystore_bind");
                } catch (Throwable ex) {
                    GalnerioLog.bootFail("runtime.bootstrap." + "keystore_bind", ex);
                    throw ex;
                }

                stage = RuntimeBootstrapStage.MIGRATION;
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        stage,
                        null,
                        false,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2040
                    )
                );
                GalnerioLog.bootStep("runtime.bootstrap." + "migration");
                try {
                    File filesDir = application.getFilesDir();
                    File dataDir = application.getDataDir();
                    Object migrationResult;
                    // A MigrationError passes through as it is, and any other Exception is wrapped
                    // in a MigrationError with the code RUNTIME_STORAGE_MIGRATION_FAILED;
                    // throwOnFailure then rethrows either one. Throwables that are not Exceptions
                    // skip this and reach the stage catch directly.
                    try {
                        RuntimeStorageMigration.migrate(filesDir, dataDir, correlationId);
                        migrationResult = Unit.INSTANCE;
                    } catch (RuntimeStorageMigration.MigrationError migrationError) {
                        migrationResult = ResultKt.createFailure(migrationError);
                    } catch (Exception migrationFailure) {
                        migrationResult = ResultKt.createFailure(
                            new RuntimeStorageMigration.MigrationError(
                                "RUNTIME_STORAGE_MIGRATION_FAILED",
                                migrationFailure
                            )
                        );
                    }
                    ResultKt.throwOnFailure(migrationResult);
                    GalnerioLog.bootOk("runtime.bootstrap." + "migration");
                } catch (Throwable ex) {
                    GalnerioLog.bootFail("runtime.bootstrap." + "migration", ex);
                    throw ex;
                }

                stage = RuntimeBootstrapStage.STORAGE_OPEN;
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        stage,
                        null,
                        false,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2040
                    )
                );
                GalnerioLog.bootStep("runtime.bootstrap." + "storage_open");
                try {
                    // The runtime is installed on the app data directory before the share spool
                    // path, a file under the no-backup files directory, is configured; a
                    // Result.Failure from either call is rethrown as its exception.
                    GalnerioRustBridge bridge = GalnerioRustBridge.INSTANCE;
                    ResultKt.throwOnFailure(
                        bridge.install_runtime_IoAF18A(
                            application.getDataDir().getAbsolutePath()
                        )
                    );
                    ResultKt.throwOnFailure(
                        bridge.configure_share_spool_IoAF18A(
                            new File(
                                application.getNoBackupFilesDir(),
                                "acme_share_inbox.encjsonl"
                            ).getAbsolutePath()
                        )
                    );
                    GalnerioLog.bootOk("runtime.bootstrap." + "storage_open");
                } catch (Throwable ex) {
                    GalnerioLog.bootFail("runtime.bootstrap." + "storage_open", ex);
                    throw ex;
                }

                // Set before the final snapshot write; the snapshot now waits at TAURI_START for
                // the start step, which runs outside this method.
                storageReady = true;
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        RuntimeBootstrapState.LOADING,
                        RuntimeBootstrapStage.TAURI_START,
                        null,
                        true,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2032
                    )
                );
                return snapshot;
            } catch (Throwable ex) {
                // Both flags are cleared so the next call runs every stage again instead of taking
                // the early return.
                storageReady = false;
                tauriStarted = false;
                RuntimeBootstrapException failure = toTypedFailure(
                    snapshot.stage,
                    ex
                );
                // The state follows the typed error: RUNTIME_USER_LOCKED gives WAITING_FOR_UNLOCK,
                // RUNTIME_ABI_UNSUPPORTED or RUNTIME_NATIVE_LOAD_FAILED give FATAL_FAILURE, and
                // anything else gives RECOVERABLE_FAILURE. RUNTIME_STORAGE_CONFLICT is not
                // retryable yet still ends in RECOVERABLE_FAILURE, so the fatal early return above
                // does not stop the next attempt.
                snapshot = refreshSnapshot(
                    application,
                    RuntimeBootstrapSnapshot.copy(
                        snapshot,
                        failure.error ==
                            RuntimeBootstrapError.RUNTIME_USER_LOCKED
                            ? RuntimeBootstrapState.WAITING_FOR_UNLOCK
                            : failure.error ==
                                    RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED ||
                                failure.error ==
                                RuntimeBootstrapError.RUNTIME_NATIVE_LOAD_FAILED
                                ? RuntimeBootstrapState.FATAL_FAILURE
                                : RuntimeBootstrapState.RECOVERABLE_FAILURE,
                        null,
                        failure.error,
                        failure.retryable,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        2034
                    )
                );
                GalnerioLog.bootFail("runtime.bootstrap", failure);
                // The last argument is true for non-retryable failures.
                GalnerioCrashVault.record(
                    "runtime.bootstrap",
                    failure,
                    !failure.retryable
                );
                return ResultKt.createFailure(failure);
            }
        }
    }

    /**
     * Marks the start step as a retryable RECOVERABLE_FAILURE at TAURI_START while leaving
     * storageReady set, so the next startRuntime call takes its early path instead of repeating
     * storage setup.
     */
    public static void onTauriStartFailed(Context context, Throwable error) {
        synchronized (LOCK) {
            tauriStarted = false;
            RuntimeBootstrapException failure = new RuntimeBootstrapException(
                RuntimeBootstrapError.RUNTIME_TAURI_START_FAILED,
                true,
                error
            );
            snapshot = refreshSnapshot(
                context,
                RuntimeBootstrapSnapshot.copy(
                    snapshot,
                    RuntimeBootstrapState.RECOVERABLE_FAILURE,
                    RuntimeBootstrapStage.TAURI_START,
                    failure.error,
                    true,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    2032
                )
            );
            GalnerioLog.bootFail("runtime.bootstrap.tauri_start", failure);
            GalnerioCrashVault.record(
                "runtime.bootstrap.tauri_start",
                failure,
                !failure.retryable
            );
        }
    }

    public static boolean isUserUnlocked(Context context) {
        UserManager manager = context.getSystemService(
            UserManager.class
        );
        return manager != null && manager.isUserUnlocked();
    }

    /**
     * Example: a 36-character UUID loses its four hyphens, giving 32 hex digits; the first 24 are
     * kept, so the id is "boot_" plus 24 characters, 29 in all.
     */
    public static String newCorrelationId() {
        String suffix = StringsKt.take(
            UUID.randomUUID().toString().replace(
                "-",
                ""
            ),
            24
        );
        return "boot_" + suffix;
    }

    /**
     * Rereads the package version, distribution channel, primary ABI and memory page size, and
     * passes them to RuntimeBootstrapSnapshot.copy with the current snapshot. None of these
     * lookups can make it throw; each one falls back to a default instead.
     */
    public static RuntimeBootstrapSnapshot refreshSnapshot(
        Context context,
        RuntimeBootstrapSnapshot current
    ) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                0
            );
        } catch (Throwable ignored) {
        }
        // From Android P the long version code is used, and below it the int field; with no
        // package info it stays 0, so the label becomes "android_0".
        long versionCode = 0L;
        if (
            Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
        ) {
            versionCode =
                packageInfo != null ? packageInfo.getLongVersionCode() : 0L;
        } else {
            versionCode =
                packageInfo != null
                    ? packageInfo.versionCode
                    : 0L;
        }
        GalnerioDistributionPolicy.Decision decision = null;
        try {
            decision = GalnerioDistributionPolicy.resolveDecision(context);
        } catch (Throwable ignored) {
        }
        // The channel is only reported when the decision is authorized.
        String channel = decision != null && decision.identityValid && decision.effectiveChannel != null
            ? decision.effectiveChannel
            : "unknown";
        String[] abis = Build.SUPPORTED_ABIS;
        // The first supported ABI is reported, or "unknown" when the list is empty.
        String primaryAbi = abis.length != 0 ? abis[0] : null;
        // Stays 0 if sysconf throws.
        long pageSize = 0L;
        try {
            pageSize = Os.sysconf(
                OsConstants._SC_PAGESIZE
            );
        } catch (Throwable ignored) {
        }
        return RuntimeBootstrapSnapshot.copy(
            current,
            null,
            null,
            null,
            false,
            null,
            packageInfo != null ? packageInfo.versionName : null,
            versionCode,
            "android_" + versionCode,
            channel,
            primaryAbi == null ? "unknown" : primaryAbi,
            pageSize,
            31
        );
    }

    /**
     * Turns any failure into a RuntimeBootstrapException. An existing one is returned unchanged;
     * otherwise an error is picked from the messages in the cause chain, and failing that from the
     * stage.
     */
    public static RuntimeBootstrapException toTypedFailure(
        RuntimeBootstrapStage stage,
        Throwable cause
    ) {
        if (cause instanceof RuntimeBootstrapException) {
            return (RuntimeBootstrapException) cause;
        }
        // Non-null messages of the failure and its causes. The walk stops after 8 links, as in
        // GalnerioKeyStore.isKeyInvalidated, so a cyclic cause chain cannot loop forever.
        List<String> messages = new ArrayList<>();
        Throwable link = cause;
        for (int depth = 0; link != null && depth < 8; depth++, link = link.getCause()) {
            String message = (String) TypedFailureMessages.INSTANCE.get(link);
            if (message != null) {
                messages.add(message);
            }
        }

        // Keywords are checked in priority order, each over all messages before the next: user
        // locked, then storage conflict, then SQLCIPHER or MASTER_KEY as corrupt, then MIGRATION.
        // So RUNTIME_USER_LOCKED deep in the chain beats SQLCIPHER in the outermost message.
        // Example: "open failed" caused by "SQLCIPHER key mismatch" at STORAGE_OPEN gives
        // RUNTIME_STORAGE_CORRUPT.
        RuntimeBootstrapError error = null;
        for (String message : messages) {
            if (message.contains("RUNTIME_USER_LOCKED")) {
                error = RuntimeBootstrapError.RUNTIME_USER_LOCKED;
                break;
            }
        }
        if (error == null) {
            for (String message : messages) {
                if (
                    message.contains("RUNTIME_STORAGE_CONFLICT") ||
                        message.contains("ANDROID_RUNTIME_CORE_DATA_DIR_MISMATCH")
                ) {
                    error = RuntimeBootstrapError.RUNTIME_STORAGE_CONFLICT;
                    break;
                }
            }
        }
        if (error == null) {
            for (String message : messages) {
                if (
                    message.contains("SQLCIPHER") ||
                        message.contains("MASTER_KEY")
                ) {
                    error = RuntimeBootstrapError.RUNTIME_STORAGE_CORRUPT;
                    break;
                }
            }
        }
        if (error == null) {
            for (String message : messages) {
                if (message.contains("MIGRATION")) {
                    error = RuntimeBootstrapError.RUNTIME_STORAGE_MIGRATION_FAILED;
                    break;
                }
            }
        }
        // Without a recognised message, the failing stage decides.
        if (error == null) {
            error =
                stage == RuntimeBootstrapStage.NATIVE_LOAD
                    ? RuntimeBootstrapError.RUNTIME_NATIVE_LOAD_FAILED
                    : stage == RuntimeBootstrapStage.KEYSTORE_BIND
                        ? RuntimeBootstrapError.RUNTIME_KEYSTORE_FAILED
                        : stage == RuntimeBootstrapStage.MIGRATION
                            ? RuntimeBootstrapError.
                                RUNTIME_STORAGE_MIGRATION_FAILED
                            : stage == RuntimeBootstrapStage.STORAGE_OPEN
                                ? RuntimeBootstrapError.RUNTIME_STORAGE_CORRUPT
                                : stage == RuntimeBootstrapStage.TAURI_START
                                    ? RuntimeBootstrapError.
                                        RUNTIME_TAURI_START_FAILED
                                    : RuntimeBootstrapError.RUNTIME_NOT_READY;
        }
        // Only RUNTIME_ABI_UNSUPPORTED, RUNTIME_NATIVE_LOAD_FAILED and RUNTIME_STORAGE_CONFLICT
        // are made non-retryable. The SQLCIPHER example stays retryable, while a message-less
        // failure at NATIVE_LOAD becomes a non-retryable RUNTIME_NATIVE_LOAD_FAILED.
        return new RuntimeBootstrapException(
            error,
            !new LinkedHashSet<>(Arrays.asList(
                new RuntimeBootstrapError[]{
                    RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED,
                    RuntimeBootstrapError.RUNTIME_NATIVE_LOAD_FAILED,
                    RuntimeBootstrapError.RUNTIME_STORAGE_CONFLICT
                }
            )).contains(error),
            cause
        );
    }
}
