/*
 * Tests RuntimeBootstrap's staged start: preflight, native load, keystore bind, legacy migration
 * and storage open, followed by a Tauri start that the caller reports back on. Each test prepares
 * an emulated device with freshly installed log and crash-vault state. It then inspects the static
 * snapshot, the storageReady flag, the boot log entries and the vault's last record. Failures come
 * back as a kotlin Result.Failure wrapping a RuntimeBootstrapException, and the tests pin down its
 * error, state and retryability, including which failures are fatal and stay so. The migration
 * tests write legacy files and check the copies in the data directory and a manifest of SHA-256
 * digests.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.UserManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowGalnerioRustBridge;

/** J3 (runtime bootstrap), J4 (Tauri start outcome), J5 (snapshot query), J7 (legacy storage migration). */
@RunWith(RobolectricTestRunner.class)
public class RuntimeBootstrapTest {

    /**
     * Emulates a device with the given ABI, then clears the static log file and crash vault fields
     * before initialising them again, so each boot is recorded in new log and vault state.
     */
    private static Application freshDevice(String abi) {
        StartExample.emulateDevice(abi);
        Application app = RuntimeEnvironment.getApplication();
        GalnerioLog.logFile = null;
        GalnerioLog.initStorage(app);
        GalnerioCrashVault.installed = false;
        GalnerioCrashVault.preferences = null;
        GalnerioCrashVault.install(app);
        return app;
    }

    /**
     * Joins the status of every entry in the current log snapshot whose origin matches, in log
     * order and separated by spaces. A stage that logged enter and then ok gives "enter ok"; no
     * matching entries give the empty string.
     */
    private static String bootStatuses(String origin) throws Exception {
        JSONArray entries = GalnerioLog.snapshotOrFallback().getJSONObject("current").getJSONArray("entries");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (origin.equals(entry.getString("origin"))) {
                out.append(entry.get("status")).append(' ');
            }
        }
        return out.toString().trim();
    }

    private static JSONObject lastVaultRecord() throws Exception {
        return GalnerioCrashVault.snapshot().getJSONObject("last");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte via %02x so leading zeros are kept,
     * giving 64 characters in all.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void startRuntimeRunsEveryStageAndOpensStorage() throws Exception {
        Application app = freshDevice("arm64-v8a");

        // startRuntime returns an Object: the snapshot itself on success, or a kotlin
        // Result.Failure holding the exception, as the casts in these tests rely on.
        Object result = RuntimeBootstrap.startRuntime(app);

        RuntimeBootstrapSnapshot snapshot = (RuntimeBootstrapSnapshot) result;
        // With every storage stage done, the boot waits in LOADING at TAURI_START, with no error
        // and still retryable.
        assertEquals(RuntimeBootstrapState.LOADING, snapshot.state);
        assertEquals(RuntimeBootstrapStage.TAURI_START, snapshot.stage);
        assertNull(snapshot.error);
        assertTrue(snapshot.retryable);
        // The correlation id is "boot_" followed by 24 lowercase hex digits.
        assertTrue(snapshot.correlationId, snapshot.correlationId.matches("boot_[0-9a-f]{24}"));
        assertTrue(RuntimeBootstrap.storageReady);
        assertEquals(app.getDataDir().getAbsolutePath(), ShadowGalnerioRustBridge.installedDataDir);
        assertEquals(new File(app.getNoBackupFilesDir(), "acme_share_inbox.encjsonl").getAbsolutePath(),
                ShadowGalnerioRustBridge.spoolPath);
        // Each storage stage must have logged exactly enter and then ok, with no other status.
        for (String stage : new String[] {"preflight", "native_load", "keystore_bind", "migration", "storage_open"}) {
            assertEquals(stage, "enter ok", bootStatuses("runtime.bootstrap." + stage));
        }
        // While storage is ready a repeat call runs no stage again; without a started Tauri it is a
        // new TAURI_START attempt with a fresh id.
        ShadowGalnerioRustBridge.installedDataDir = null;
        RuntimeBootstrapSnapshot again = (RuntimeBootstrapSnapshot) RuntimeBootstrap.startRuntime(app);
        assertNull(ShadowGalnerioRustBridge.installedDataDir);
        assertEquals(RuntimeBootstrapStage.TAURI_START, again.stage);
        assertNotEquals(snapshot.correlationId, again.correlationId);
    }

    @Test
    public void failuresMapToTheirStateAndAFatalOneIsSticky() throws Exception {
        Application app = freshDevice("arm64-v8a");
        // A user whose storage is still locked stops the boot in preflight as a retryable wait for
        // unlock.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        Object locked = RuntimeBootstrap.startRuntime(app);
        RuntimeBootstrapException lockedFailure = (RuntimeBootstrapException) ((Result.Failure) locked).exception;
        assertEquals(RuntimeBootstrapError.RUNTIME_USER_LOCKED, lockedFailure.error);
        assertEquals(RuntimeBootstrapState.WAITING_FOR_UNLOCK, RuntimeBootstrap.snapshot.state);
        assertEquals(RuntimeBootstrapStage.PREFLIGHT, RuntimeBootstrap.snapshot.stage);
        assertTrue(RuntimeBootstrap.snapshot.retryable);
        assertFalse(RuntimeBootstrap.storageReady);

        // The same application is booted again, now on an x86_64 device, which the bootstrap
        // refuses as an unsupported ABI.
        freshDevice("x86_64");
        Object abi = RuntimeBootstrap.startRuntime(app);
        assertEquals(RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED,
                ((RuntimeBootstrapException) ((Result.Failure) abi).exception).error);
        assertEquals(RuntimeBootstrapState.FATAL_FAILURE, RuntimeBootstrap.snapshot.state);
        assertFalse(RuntimeBootstrap.snapshot.retryable);
        // The fatal failure is also kept in the crash vault under its error code.
        assertEquals("RUNTIME_ABI_UNSUPPORTED", lastVaultRecord().getString("code"));
        assertTrue(lastVaultRecord().getBoolean("fatal"));
        // Sticky for the life of the process: even a supported device no longer runs a stage.
        String correlationId = RuntimeBootstrap.snapshot.correlationId;
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowGalnerioRustBridge.installedDataDir = null;
        Object again = RuntimeBootstrap.startRuntime(app);
        assertTrue(again instanceof Result.Failure);
        // An unchanged correlation id shows that no new attempt started, and the null data dir
        // shows no stage ran.
        assertEquals(correlationId, RuntimeBootstrap.snapshot.correlationId);
        assertNull(ShadowGalnerioRustBridge.installedDataDir);
    }

    @Test
    public void typedFailuresFollowTheMessagePriorityThenTheStage() {
        // Priority across the whole cause chain: user lock, conflict, corrupt storage, migration.
        Throwable chain = new IllegalStateException("MIGRATION step",
                new IllegalStateException("bad SQLCIPHER header", new IllegalStateException("ANDROID_RUNTIME_CORE_DATA_DIR_MISMATCH")));
        RuntimeBootstrapException conflict = RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.MIGRATION, chain);
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_CONFLICT, conflict.error);
        assertFalse(conflict.retryable);
        assertSame(chain, conflict.getCause());
        // A MASTER_KEY message below an outer MIGRATION one still maps to corrupt storage; a null
        // stage is accepted when a message decides.
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_CORRUPT, RuntimeBootstrap.toTypedFailure(null,
                new RuntimeException("MIGRATION", new RuntimeException("MASTER_KEY missing"))).error);
        // The user-lock message outranks the SQLCIPHER one wrapping it.
        assertEquals(RuntimeBootstrapError.RUNTIME_USER_LOCKED, RuntimeBootstrap.toTypedFailure(null,
                new RuntimeException("SQLCIPHER", new RuntimeException("RUNTIME_USER_LOCKED"))).error);
        // Without a known message the stage decides.
        assertEquals(RuntimeBootstrapError.RUNTIME_KEYSTORE_FAILED,
                RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.KEYSTORE_BIND, new UnsatisfiedLinkError()).error);
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_CORRUPT,
                RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.STORAGE_OPEN, new RuntimeException("x")).error);
        // A native load failure is typed as not retryable.
        RuntimeBootstrapException nativeLoad = RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.NATIVE_LOAD, new RuntimeException());
        assertEquals(RuntimeBootstrapError.RUNTIME_NATIVE_LOAD_FAILED, nativeLoad.error);
        assertFalse(nativeLoad.retryable);
        assertEquals(RuntimeBootstrapError.RUNTIME_NOT_READY,
                RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.PREFLIGHT, new RuntimeException()).error);
        // A typed failure passes through; a cyclic cause chain still ends.
        RuntimeBootstrapException typed = new RuntimeBootstrapException(RuntimeBootstrapError.RUNTIME_KEYSTORE_FAILED, false, null);
        assertSame(typed, RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.MIGRATION, typed));
        // The two exceptions are each other's cause, which initCause allows because the first was
        // created without one. The walk must stop anyway and fall back to the MIGRATION stage's
        // error.
        RuntimeException first = new RuntimeException("a");
        RuntimeException second = new RuntimeException("b", first);
        first.initCause(second);
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_MIGRATION_FAILED,
                RuntimeBootstrap.toTypedFailure(RuntimeBootstrapStage.MIGRATION, first).error);
    }

    @Test
    public void aTauriStartFailureIsRetriedWithoutTheStorageStages() throws Exception {
        Application app = freshDevice("arm64-v8a");
        RuntimeBootstrap.startRuntime(app);

        // Reports, as the caller would, that the Tauri start itself failed after storage came up.
        RuntimeBootstrap.onTauriStartFailed(app, new IllegalStateException("webview gone"));

        RuntimeBootstrapSnapshot failed = RuntimeBootstrap.snapshot;
        assertEquals(RuntimeBootstrapState.RECOVERABLE_FAILURE, failed.state);
        assertEquals(RuntimeBootstrapStage.TAURI_START, failed.stage);
        assertEquals(RuntimeBootstrapError.RUNTIME_TAURI_START_FAILED, failed.error);
        assertTrue(failed.retryable);
        // Storage stays open, so a retry only needs the Tauri start.
        assertTrue(RuntimeBootstrap.storageReady);
        // The tauri_start origin logs a single "fail" with no enter before it.
        assertEquals("fail", bootStatuses("runtime.bootstrap.tauri_start"));
        assertEquals("runtime.bootstrap.tauri_start", lastVaultRecord().getString("origin"));
        assertFalse(lastVaultRecord().getBoolean("fatal"));

        ShadowGalnerioRustBridge.installedDataDir = null;
        // The retry is a new attempt with a new id, and the null data dir proves that no storage
        // stage ran again.
        RuntimeBootstrapSnapshot retry = (RuntimeBootstrapSnapshot) RuntimeBootstrap.startRuntime(app);
        assertEquals(RuntimeBootstrapState.LOADING, retry.state);
        assertEquals(RuntimeBootstrapStage.TAURI_START, retry.stage);
        assertNotEquals(failed.correlationId, retry.correlationId);
        assertNull(ShadowGalnerioRustBridge.installedDataDir);
    }

    @Test
    public void theSnapshotQueryRefreshesBuildFactsOnACopy() throws Exception {
        Application app = freshDevice("arm64-v8a");
        RuntimeBootstrap.startRuntime(app);

        // With a context, the snapshot comes back with build facts added to it.
        JSONObject json = RuntimeBootstrap.currentSnapshot(app).toJson();

        assertEquals("loading", json.getString("state"));
        assertEquals("tauri_start", json.getString("stage"));
        // A missing error is written as JSON null rather than left out.
        assertTrue(json.isNull("error_code"));
        assertTrue(json.getBoolean("retryable"));
        assertEquals(RuntimeBootstrap.snapshot.correlationId, json.getString("correlation_id"));
        assertEquals("1.0.0", json.getString("version_name"));
        assertEquals(1L, json.getLong("version_code"));
        assertEquals("android_1", json.getString("build_id"));
        // The package is the sovereign build's, so the distribution policy authorises its channel.
        assertEquals("sovereign", json.getString("distribution_channel"));
        assertEquals("arm64-v8a", json.getString("abi"));
        // Only its presence is checked, because the page size is whatever the host reports.
        assertTrue(json.has("page_size"));
        // Without a context no build facts can be read, and the stored snapshot object itself is
        // returned.
        assertSame(RuntimeBootstrap.snapshot, RuntimeBootstrap.currentSnapshot(null));
    }

    @Test
    public void legacyRuntimeFilesAreMigratedIntoTheDataDirectory() throws Exception {
        Application app = freshDevice("arm64-v8a");
        String module = "(module)";
        // Legacy files live under the files dir: the database and a wasm module named by the
        // SHA-256 of its content.
        write(new File(app.getFilesDir(), "runtime.sqlcipher"), "database");
        write(new File(app.getFilesDir(), "wasm-modules/" + sha256(module) + ".wasm"), module);

        assertTrue(RuntimeBootstrap.startRuntime(app) instanceof RuntimeBootstrapSnapshot);

        File data = app.getDataDir();
        assertEquals("database", new String(Files.readAllBytes(new File(data, "runtime.sqlcipher").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(data, "wasm-modules/" + sha256(module) + ".wasm").isFile());
        // The manifest starts with "version=1" and then holds one "relative/path=sha256" line per
        // migrated file, each ending in a newline.
        String manifest = new String(Files.readAllBytes(new File(data, ".galnerio-runtime-migration-v1").toPath()), StandardCharsets.UTF_8);
        assertTrue(manifest, manifest.startsWith("version=1\n"));
        assertTrue(manifest, manifest.contains("runtime.sqlcipher=" + sha256("database") + "\n"));
        assertTrue(manifest, manifest.contains("wasm-modules/" + sha256(module) + ".wasm=" + sha256(module) + "\n"));
        // A second boot finds everything in place.
        freshDevice("arm64-v8a");
        assertTrue(RuntimeBootstrap.startRuntime(app) instanceof RuntimeBootstrapSnapshot);
    }

    @Test
    public void migrationConflictsAndLostFilesFailTheBoot() throws Exception {
        Application app = freshDevice("arm64-v8a");
        // The same relative path with different content in both directories is a conflict.
        write(new File(app.getFilesDir(), "runtime.sqlcipher"), "legacy");
        write(new File(app.getDataDir(), "runtime.sqlcipher"), "other");

        Object conflict = RuntimeBootstrap.startRuntime(app);

        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_CONFLICT,
                ((RuntimeBootstrapException) ((Result.Failure) conflict).exception).error);
        assertEquals(RuntimeBootstrapState.RECOVERABLE_FAILURE, RuntimeBootstrap.snapshot.state);
        assertEquals(RuntimeBootstrapStage.MIGRATION, RuntimeBootstrap.snapshot.stage);
        // The state is a recoverable failure, yet the conflict itself is marked not retryable.
        assertFalse(RuntimeBootstrap.snapshot.retryable);
        assertNull(ShadowGalnerioRustBridge.installedDataDir);

        // After a completed migration, a listed file gone from the data dir is an incomplete one.
        new File(app.getDataDir(), "runtime.sqlcipher").delete();
        freshDevice("arm64-v8a");
        assertTrue(RuntimeBootstrap.startRuntime(app) instanceof RuntimeBootstrapSnapshot);
        // The migrated copy is then lost while the legacy file and the manifest remain.
        new File(app.getDataDir(), "runtime.sqlcipher").delete();
        freshDevice("arm64-v8a");
        Object incomplete = RuntimeBootstrap.startRuntime(app);
        RuntimeBootstrapException failure = (RuntimeBootstrapException) ((Result.Failure) incomplete).exception;
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_MIGRATION_FAILED, failure.error);
        // The error stays the generic migration failure; only the cause's message names the
        // incomplete migration.
        assertEquals("RUNTIME_STORAGE_MIGRATION_INCOMPLETE", failure.getCause().getMessage());
        assertTrue(RuntimeBootstrap.snapshot.retryable);
        // With the legacy files gone too, the manifest alone is a conflict.
        new File(app.getFilesDir(), "runtime.sqlcipher").delete();
        freshDevice("arm64-v8a");
        assertEquals(RuntimeBootstrapError.RUNTIME_STORAGE_CONFLICT,
                ((RuntimeBootstrapException) ((Result.Failure) RuntimeBootstrap.startRuntime(app)).exception).error);
    }
}
