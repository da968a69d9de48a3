/*
 * Drives the native core's legacy share migration callback with JSON batches and checks what it
 * leaves on the device: spool files, handle store entries, ledger rows and owed read grants. Each
 * batch has a share_id and resources, and each resource has one legacy_uri or legacy_handle source
 * plus a legacy_storage and a target_storage. The callback answers null on success and a code
 * string on refusal. Refusals must leave no ledger row or active share behind, and repeating a
 * successful batch must change nothing.
 */
package share;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioKeyStore;
import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** The native core's legacy share migration callback (JNI, GalnerioKeyStore.migrate_share_resources). */
@RunWith(RobolectricTestRunner.class)
public class LegacyShareMigrationTest {
    /**
     * A well-formed handle used as the migration target across the tests.
     */
    private static final String TARGET = "rt_0000000000000000000000000000000a";
    private Application app;

    @Before
    public void device() {
        // Spooling encrypts with a key store key and reads sources through the documents provider,
        // so both are installed afresh before every test.
        AndroidKeyStoreProvider.install();
        SharedDocuments.register();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends the JSON as UTF-8 bytes and returns the callback's answer as is: null for success,
     * otherwise a refusal code.
     */
    private String migrate(String json) {
        return GalnerioKeyStore.migrate_share_resources(app, json.getBytes(UTF_8));
    }

    /**
     * source is spliced in raw, so callers pass complete JSON members such as a quoted legacy_uri
     * pair, or two pairs to test a doubled source.
     */
    private static String resource(String handle, String source, String legacyStorage, String target) {
        return "{\"uri_handle\":\"" + handle + "\"," + source + ",\"legacy_storage\":\"" + legacyStorage
                + "\",\"target_storage\":\"" + target + "\"}";
    }

    private static String batch(String shareId, String... resources) {
        return "{\"share_id\":\"" + shareId + "\",\"resources\":[" + String.join(",", resources) + "]}";
    }

    /**
     * Reading the handle back in plain text checks both that the file was written and that it
     * decrypts.
     */
    private byte[] spooled(String handle) throws Exception {
        try (InputStream in = ShareFileSpool.openDecryptedStream(app, handle)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void legacySourcesAreCopiedIntoTheSpoolOverAnInterruptedAttemptAndTheirGrantsKeptAsDebts() throws Exception {
        // The fixed seed gives the same 50000 bytes on every run, enough to check reservedBytes
        // and a full round trip through the spool.
        byte[] pdf = new byte[50000];
        new Random(3).nextBytes(pdf);
        Uri persisted = SharedDocuments.put("a.pdf", pdf);
        // The first source gets a persisted read grant, which the migration must record as a debt.
        // The second is reachable only through a legacy handle.
        app.getContentResolver().takePersistableUriPermission(persisted, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String legacy = GalnerioRuntimeHandleStore.createHandle(app, SharedDocuments.put("b.jpg", new byte[]{9, 8, 7}), "file", false, false);
        String other = "rt_0000000000000000000000000000000d";
        String json = "[" + batch("share_m", resource(TARGET, "\"legacy_uri\":\"" + persisted + "\"", "persisted_uri", "private_spool"),
                resource(other, "\"legacy_handle\":\"" + legacy + "\"", "transient_uri", "private_spool")) + "]";

        // Sets up an earlier attempt that stopped midway: a pending row for TARGET carrying the
        // fingerprint the migration computes, written inside the operation marker and under LOCK.
        MigrationTracker.beginOperation("share_m");
        try {
            synchronized (MigrationTracker.LOCK) {
                MigrationTracker.createPendingResource(app, "share_m", TARGET, LegacyShareMigration.sha256Hex("persisted_uri\0" + persisted));
            }
        } finally {
            MigrationTracker.endOperation("share_m");
        }
        // Ten bytes in TARGET's temp file play the part of a copy that was cut off.
        File interrupted = ShareFileSpool.tempFile(app, TARGET);
        interrupted.getParentFile().mkdirs();
        Files.write(interrupted.toPath(), new byte[10]);

        assertNull(migrate(json));

        // The migration adopts the pending row instead of refusing it: it deletes the leftover
        // temp file, marks the row ready and reserves all 50000 bytes.
        assertFalse(interrupted.exists());
        ResourceRecord row = MigrationTracker.loadResource(app, TARGET);
        assertEquals("share_m", row.shareId);
        assertEquals("ready", row.state);
        assertEquals(pdf.length, row.reservedBytes);
        assertEquals(LegacyShareMigration.sha256Hex("persisted_uri\0" + persisted), row.sourceFingerprint);
        assertEquals("encrypted_share_spool", GalnerioRuntimeHandleStore.getStorage(app, TARGET));
        assertArrayEquals(pdf, spooled(TARGET));
        assertArrayEquals(new byte[]{9, 8, 7}, spooled(other));
        // Only the persisted_uri source leaves a grant debt. The transient_uri source had no
        // persisted grant to owe.
        assertEquals(1, MigrationTracker.legacyGrantDebts(app).size());
        assertEquals(row.sourceFingerprint, MigrationTracker.legacyGrantDebts(app).get(0).sourceFingerprint);
        // The share's operation marker must be released after success too, since an open operation
        // makes reconcile and cleanup refuse.
        assertFalse(MigrationTracker.ACTIVE_SHARES.contains("share_m"));

        // A second run of the same batch must leave the encrypted file byte-for-byte unchanged and
        // the share still holding exactly two resources.
        File file = ShareFileSpool.encryptedFile(app, TARGET);
        byte[] before = Files.readAllBytes(file.toPath());
        assertNull(migrate(json));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertEquals(2, MigrationTracker.getResourcesForShare(app, "share_m").size());
    }

    @Test
    public void aSourceOrTargetTheMigrationCannotOwnIsRefusedAndLeavesNothingBehind() throws Exception {
        // This legacy handle was never created, so the source is missing. The code is retryable,
        // and a repeat gives the same answer without leaving any state.
        String unknownSource = "[" + batch("share_l", resource(TARGET, "\"legacy_handle\":\"rt_0000000000000000000000000000000b\"", "transient_uri", "private_spool")) + "]";
        assertEquals("SHARE_LEGACY_SOURCE_UNAVAILABLE_RETRYABLE", migrate(unknownSource));
        assertEquals("SHARE_LEGACY_SOURCE_UNAVAILABLE_RETRYABLE", migrate(unknownSource));
        assertFalse(MigrationTracker.ACTIVE_SHARES.contains("share_l"));
        assertTrue(MigrationTracker.getResources(app).isEmpty());

        // taken is already a registered handle of kind file. Using it as a target is an ownership
        // conflict, and the existing entry must stay as it was.
        String taken = GalnerioRuntimeHandleStore.createHandle(app, Uri.parse("content://docs.example/outro.pdf"), "file", true, false);
        assertEquals("SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT", migrate("[" + batch("share_l",
                resource(taken, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("file", GalnerioRuntimeHandleStore.getKind(app, taken));
        assertTrue(MigrationTracker.getResources(app).isEmpty());
    }

    @Test
    public void malformedBatchesAreRefusedBeforeAnyWork() {
        // Each call below breaks one rule and is refused before any ledger row or operation marker
        // exists.
        String a = resource(TARGET, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "private_spool");
        // The same target handle in two shares is a handle conflict, while two batches with one
        // share_id is a batch conflict.
        assertEquals("SHARE_LEGACY_MIGRATION_HANDLE_CONFLICT", migrate("[" + batch("share_1", a) + "," + batch("share_2", a) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_BATCH_CONFLICT", migrate("[" + batch("share_1", a) + "," + batch("share_1",
                resource("rt_0000000000000000000000000000000c", "\"legacy_uri\":\"content://docs.example/c.pdf\"", "persisted_uri", "private_spool")) + "]"));
        // A resource needs exactly one source, and a legacy_uri must use the content scheme, so
        // https is refused.
        assertEquals("SHARE_LEGACY_MIGRATION_SOURCE_INVALID", migrate("[" + batch("share_1", resource(TARGET,
                "\"legacy_uri\":\"content://docs.example/a.pdf\",\"legacy_handle\":\"rt_0000000000000000000000000000000b\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_SOURCE_INVALID", migrate("[" + batch("share_1", resource(TARGET, "\"legacy_uri\":\"https://example.org/a.pdf\"", "persisted_uri", "private_spool")) + "]"));
        // persisted_uri is accepted as a legacy_storage but refused as a target_storage.
        assertEquals("SHARE_LEGACY_MIGRATION_STORAGE_INVALID", migrate("[" + batch("share_1", resource(TARGET, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "persisted_uri")) + "]"));
        // An empty resources array hits the resource limit, a share_id with a space is invalid,
        // and text that is not JSON gets the retryable storage code.
        assertEquals("SHARE_LEGACY_MIGRATION_RESOURCE_LIMIT", migrate("[" + batch("share_1") + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_SHARE_ID_INVALID", migrate("[" + batch("share 1", a) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_STORAGE_RETRYABLE", migrate("not json"));

        // One byte over 40 MiB is refused as a payload. The callback also zeroes the buffer it was
        // given, so the leading '[' reads back as 0.
        byte[] oversized = new byte[40 * 1024 * 1024 + 1];
        oversized[0] = '[';
        assertEquals("SHARE_LEGACY_MIGRATION_PAYLOAD_INVALID", GalnerioKeyStore.migrate_share_resources(app, oversized));
        assertEquals(0, oversized[0]);
        assertTrue(MigrationTracker.ACTIVE_SHARES.isEmpty());
    }
}
