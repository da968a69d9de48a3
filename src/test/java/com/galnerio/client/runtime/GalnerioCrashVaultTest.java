/*
 * Exercises the encrypted crash vault: records are stored as one encrypted blob, reported through
 * snapshot() with secrets and local paths redacted, and kept as a first record, a last record, a
 * recent window and a running total. Each test starts from freshVault(), which resets the vault's
 * static install state so install() runs again against an emptied preferences file. Further tests
 * cover clearing, purging a blob that no longer decrypts, dropping records older than a week, and
 * the uncaught-exception handler that install() sets as the default.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** J10 (crash vault) and its uncaught-exception handler. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioCrashVaultTest {

    /**
     * Installs the host keystore provider before the vault needs a key, since the vault's envelope
     * comes from GalnerioKeyStore.
     */
    private static SharedPreferences freshVault() {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // installed and preferences are static, so they are reset here; otherwise install() would
        // keep state from the previous test.
        GalnerioCrashVault.installed = false;
        GalnerioCrashVault.preferences = null;
        SharedPreferences prefs = app.getSharedPreferences("galnerio_runtime_crash_vault", Context.MODE_PRIVATE);
        // Seeds a plain legacy entry; the size check of 1 after one record shows it does not
        // survive alongside the encrypted blob.
        prefs.edit().clear().putString("legacy_plain_log", "old").commit();
        GalnerioCrashVault.install(app);
        return prefs;
    }

    @Test
    public void recordsAreKeptEncryptedAndReportedRedacted() throws Exception {
        SharedPreferences prefs = freshVault();

        GalnerioCrashVault.record("share.ingress", new IllegalStateException("SHARE_FAILED",
                new RuntimeException("password=hunter2 at /data/user/0/x")), false);

        assertEquals(1, prefs.getAll().size());
        String stored = prefs.getString("encrypted_vault_v3", "");
        // ISO_8859_1 maps every byte to one char, so a plaintext "SHARE_FAILED" anywhere in the
        // envelope would be found; its absence shows the payload is not stored in the clear.
        String decoded = new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.ISO_8859_1);
        assertFalse(decoded.contains("SHARE_FAILED"));
        JSONObject snapshot = GalnerioCrashVault.snapshot();
        assertEquals("android_vault", snapshot.getString("source"));
        assertEquals("CRASH_VAULT_STORAGE_OK", snapshot.getString("storage_status"));
        assertEquals(1, snapshot.getInt("total"));
        JSONObject last = snapshot.getJSONObject("last");
        // With a single record, first and last are the same entry.
        assertEquals(last.getString("id"), snapshot.getJSONObject("first").getString("id"));
        assertEquals("share.ingress", last.getString("origin"));
        assertEquals("SHARE_FAILED", last.getString("code"));
        assertEquals("IllegalStateException: SHARE_FAILED", last.getString("message"));
        // The cause is redacted when reported: the value after password= and the /data/... path
        // are both replaced by markers.
        assertEquals("RuntimeException: password=[REDACTED] at [LOCAL_PATH]", last.getString("cause"));
        assertFalse(last.getBoolean("fatal"));
    }

    @Test
    public void theVaultKeepsFirstLastAndARecentWindowAndClears() throws Exception {
        freshVault();
        List<String> ids = new ArrayList<>();
        // Fourteen records; only the last (i == 13) is fatal, and each record's id is captured
        // right after it is stored.
        for (int i = 0; i < 14; i++) {
            GalnerioCrashVault.record("runtime.test", new RuntimeException("no code " + i), i == 13);
            ids.add(GalnerioCrashVault.snapshot().getJSONObject("last").getString("id"));
        }

        JSONObject snapshot = GalnerioCrashVault.snapshot();
        assertEquals(14, snapshot.getInt("total"));
        assertEquals(ids.get(0), snapshot.getJSONObject("first").getString("id"));
        assertEquals(ids.get(13), snapshot.getJSONObject("last").getString("id"));
        assertTrue(snapshot.getJSONObject("last").getBoolean("fatal"));
        // "no code 13" is not a code, so the expected code is built from the exception type
        // instead: RuntimeException gives RUNTIME_RUNTIMEEXCEPTION.
        assertEquals("RUNTIME_RUNTIMEEXCEPTION", snapshot.getJSONObject("last").getString("code"));
        // total counts all 14 records, but the recent window holds only 6, newest first, so index
        // 0 is the fourteenth record.
        assertEquals(6, snapshot.getJSONArray("recent").length());
        assertEquals(ids.get(13), snapshot.getJSONArray("recent").getJSONObject(0).getString("id"));

        GalnerioCrashVault.clear();
        assertEquals(0, GalnerioCrashVault.snapshot().getInt("total"));
        // After clear() the vault records again from a total of 1, not from 15.
        GalnerioCrashVault.record("runtime.test", new RuntimeException("again"), false);
        assertEquals(1, GalnerioCrashVault.snapshot().getInt("total"));
    }

    @Test
    public void anUnreadableVaultIsPurgedAndStartsOver() throws Exception {
        SharedPreferences prefs = freshVault();
        GalnerioCrashVault.record("runtime.test", new RuntimeException("x"), false);
        // Flipping the lowest bit of the envelope's last byte is enough to make it fail to open.
        byte[] envelope = Base64.decode(prefs.getString("encrypted_vault_v3", ""), Base64.NO_WRAP);
        envelope[envelope.length - 1] ^= 1;
        prefs.edit().putString("encrypted_vault_v3", Base64.encodeToString(envelope, Base64.NO_WRAP)).commit();

        // An unreadable blob yields an empty snapshot and its key is removed, so the next record
        // starts a fresh vault.
        assertEquals(0, GalnerioCrashVault.snapshot().getInt("total"));
        assertFalse(prefs.contains("encrypted_vault_v3"));
        GalnerioCrashVault.record("runtime.test", new RuntimeException("y"), false);
        assertEquals(1, GalnerioCrashVault.snapshot().getInt("total"));
    }

    @Test
    public void recordsOlderThanAWeekLeaveTheRestOfTheVault() throws Exception {
        SharedPreferences prefs = freshVault();
        long now = System.currentTimeMillis();
        // 8L * 24 * 60 * 60 * 1000 = 691,200,000 ms, eight days ago, past the one-week limit; the
        // recent record is one second old.
        JSONObject old = vaultRecord("err_old", now - 8L * 24L * 60L * 60L * 1000L);
        JSONObject recent = vaultRecord("err_new", now - 1000L);
        // A hand-built version 3 state with total 5, encrypted under the same CRASH_VAULT domain
        // the vault uses, so the vault reads it as its own.
        JSONObject state = new JSONObject().put("version", 3).put("saved_at", now - 1000L).put("vault", new JSONObject()
                .put("first", old).put("last", recent).put("recent", new JSONArray().put(recent).put(old)).put("total", 5));
        byte[] envelope = GalnerioKeyStore.protectWithDomain(RuntimeEnvironment.getApplication(),
                state.toString().getBytes(StandardCharsets.UTF_8), GalnerioKeyStore.ProtectionDomain.CRASH_VAULT);
        prefs.edit().putString("encrypted_vault_v3", Base64.encodeToString(envelope, Base64.NO_WRAP)).commit();

        // Only the stale record is dropped: first falls back to err_new, recent keeps one entry,
        // total stays 5, and the blob is kept rather than purged.
        JSONObject snapshot = GalnerioCrashVault.snapshot();
        assertEquals(5, snapshot.getInt("total"));
        assertEquals("err_new", snapshot.getJSONObject("first").getString("id"));
        assertEquals(1, snapshot.getJSONArray("recent").length());
        assertTrue(prefs.contains("encrypted_vault_v3"));
    }

    private static JSONObject vaultRecord(String id, long ts) throws Exception {
        return new JSONObject().put("id", id).put("ts", ts).put("origin", "runtime.test").put("message", "RuntimeException: x")
                .put("cause", JSONObject.NULL).put("stack", JSONObject.NULL).put("fatal", false).put("code", "RUNTIME_TEST");
    }

    @Test
    public void anUncaughtExceptionIsRecordedAsFatalThenHandedOn() throws Exception {
        freshVault();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // install() has already made CrashReportingHandler the default handler.
        assertTrue(handler instanceof CrashReportingHandler);
        IllegalStateException crash = new IllegalStateException("RENDERER_CRASHED");
        // A new handler wrapping a collecting lambda is called directly, so the test thread is not
        // actually killed.
        new CrashReportingHandler((thread, error) -> handedOn.add(error)).uncaughtException(Thread.currentThread(), crash);

        // The crash is stored as fatal under runtime.uncaught before being passed on, exactly
        // once, as the same Throwable object.
        JSONObject last = GalnerioCrashVault.snapshot().getJSONObject("last");
        assertEquals("runtime.uncaught", last.getString("origin"));
        assertEquals("RENDERER_CRASHED", last.getString("code"));
        assertTrue(last.getBoolean("fatal"));
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }
}
