/*
 * Exercises the reconcile and cleanup callbacks that keep the device-side ledger in step with the
 * shares the native core holds. Helpers build the leftover state that ingress and migration
 * produce: a preparing row, a persisted grant recorded as a legacy debt, and a spooled file with
 * its handle. reconcile_share_resources takes an array of every share the core still knows, and
 * cleanup_share_resources takes one share in cleanup_pending. Both answer null or a code, and
 * either an open operation or an unresolved ownership debt makes them refuse.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioKeyStore;
import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/**
 * The native core's share callbacks (JNI, through GalnerioKeyStore's statics): reconcile the
 * ledger with the shares the core holds, and clean up one share.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTrackerTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        SharedDocuments.register();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** A ledger row left by a share whose files were being prepared, as the share ingress writes it. */
    private String preparedRow(String shareId, String handle) throws Exception {
        // Rows are created inside an operation marker and under LOCK. endOperation sits in finally
        // so a failure cannot leave the share looking busy.
        MigrationTracker.beginOperation(shareId);
        try {
            synchronized (MigrationTracker.LOCK) {
                // Passes no source fingerprint, unlike the rows migration writes.
                MigrationTracker.createPendingResource(app, shareId, handle, null);
            }
        } finally {
            MigrationTracker.endOperation(shareId);
        }
        return handle;
    }

    /** A persisted read grant on a document, owed back by a migrated legacy share. */
    private Uri grantDebt(String shareId, String name) throws Exception {
        Uri uri = Uri.parse("content://docs.example/" + name);
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MigrationTracker.beginOperation(shareId);
        try {
            // The fingerprint is the hex SHA-256 of the storage name, a NUL and the URI, the same
            // form the migration test expects on its rows.
            MigrationTracker.migrateLegacyGrant(app, shareId, LegacyShareMigration.sha256Hex("persisted_uri\0" + uri), uri);
        } finally {
            MigrationTracker.endOperation(shareId);
        }
        return uri;
    }

    /** A shared document copied into the spool by the share ingress, as a prepared share leaves it. */
    private String spooled(String shareId, String name, byte[] bytes) throws Exception {
        // Goes through the real share parser, so the file, handle and row come out as a prepared
        // share leaves them. The handle is read from the payload's first item.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, SharedDocuments.put(name, bytes));
        ShareCancellation cancellation = new ShareCancellation();
        MigrationTracker.beginOperation(shareId);
        try {
            String payload = new ShareIntentParser(app).prepareShare(send, null, shareId, cancellation).payloadJson;
            return new JSONObject(payload).getJSONArray("items").getJSONObject(0).getString("uri_handle");
        } finally {
            // cancelDeadline and endOperation both run in finally, whether or not prepareShare
            // threw.
            cancellation.cancelDeadline();
            MigrationTracker.endOperation(shareId);
        }
    }

    /**
     * A handle counts as gone only when its spool files, its handle store entry and its ledger row
     * are all absent.
     */
    private boolean gone(String handle) throws Exception {
        return !ShareFileSpool.hasSpoolFiles(app, handle) && !GalnerioRuntimeHandleStore.hasHandle(app, handle)
                && MigrationTracker.loadResource(app, handle) == null;
    }

    private List<Uri> granted() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            uris.add(permission.getUri());
        }
        return uris;
    }

    /**
     * A null handle yields an empty resources array, for shares described by status alone.
     */
    private static String share(String id, String status, String handle, String storage) {
        String resources = handle == null ? "" : "{\"uri_handle\":\"" + handle + "\",\"storage\":\"" + storage + "\"}";
        return "{\"share_id\":\"" + id + "\",\"status\":\"" + status + "\",\"resources\":[" + resources + "]}";
    }

    @Test
    public void reconcilingCommitsPendingSharesAndReleasesGrantsOfSharesGone() throws Exception {
        // share_a has a preparing row, and share_q and share_b each owe a grant. Only share_a and
        // share_q are reported to reconcile.
        String handle = preparedRow("share_a", "rt_0123456789abcdef0123456789abcdef");
        Uri kept = grantDebt("share_q", "q.pdf");
        Uri owed = grantDebt("share_b", "b.pdf");

        // Reconcile commits the pending share's row and keeps the quarantined share's grant.
        // share_b is not listed, so its grant is released, leaving one debt.
        assertNull(GalnerioKeyStore.reconcile_share_resources(app,
                "[" + share("share_a", "pending", handle, "private_spool") + "," + share("share_q", "quarantined", null, null) + "]"));

        assertEquals("committed", MigrationTracker.loadResource(app, handle).state);
        assertTrue(granted().contains(kept));
        assertTrue(!granted().contains(owed));
        assertEquals(1, MigrationTracker.legacyGrantDebts(app).size());
    }

    @Test
    public void reconcilingDeletesTheFilesOfSharesGoneAndSweepsOrphanAndTempFiles() throws Exception {
        String kept = spooled("share_a", "a.pdf", new byte[]{1, 2, 3});
        String dropped = spooled("share_b", "b.pdf", new byte[]{4, 5});
        String lost = spooled("share_c", "c.pdf", new byte[40000]);
        // Removing lost's ledger key leaves its spool file and handle with no row, so reconcile
        // has to adopt them from what the core reports.
        assertTrue(app.getSharedPreferences("galnerio_share_resource_ledger", 0).edit().remove("resource:" + lost).commit());
        File spool = ShareFileSpool.encryptedFile(app, kept).getParentFile();
        // Three extra files go in the spool directory: one named like a handle nobody reports, a
        // temp file for a live handle, and a file not shaped like a spool file.
        File orphan = new File(spool, "rt_000000000000000000000000000000ff.enc");
        File temp = ShareFileSpool.tempFile(app, kept);
        File foreign = new File(spool, "notes.txt");
        for (File file : new File[]{orphan, temp, foreign}) {
            Files.write(file.toPath(), new byte[64]);
        }

        assertNull(GalnerioKeyStore.reconcile_share_resources(app, "[" + share("share_a", "pending", kept, "private_spool") + ","
                + share("share_c", "pending", lost, "private_spool") + "]"));

        assertEquals("committed", MigrationTracker.loadResource(app, kept).state);
        assertTrue(ShareFileSpool.hasCompleteFile(app, kept));
        // The adopted row is committed with reservedBytes measured from the spooled file, 40000
        // here.
        ResourceRecord adopted = MigrationTracker.loadResource(app, lost);
        assertEquals("committed", adopted.state);
        assertEquals(40000L, adopted.reservedBytes);
        // share_b is missing from the array, so its file, handle and row are deleted. The orphan
        // and the temp file are swept, but notes.txt survives because it does not match the
        // spool's naming.
        assertTrue(gone(dropped));
        assertFalse(orphan.exists());
        assertFalse(temp.exists());
        assertTrue(foreign.exists());
    }

    @Test
    public void conflictsBecomeDebtsThatHoldCleanupUntilAReconcileClearsThem() throws Exception {
        // share_c claims share_a's handle, and share_d lists a persisted_uri resource, which
        // reconcile treats as needing migration.
        String handle = preparedRow("share_a", "rt_00000000000000000000000000000001");
        String a = share("share_a", "pending", handle, "private_spool");
        String conflict = "[" + a + "," + share("share_c", "pending", handle, "private_spool") + ","
                + share("share_d", "pending", "rt_00000000000000000000000000000002", "persisted_uri") + "]";

        // On conflict nothing is committed, so the row stays preparing. Each clash is stored as an
        // ownership debt carrying its error code.
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_CONFLICT", GalnerioKeyStore.reconcile_share_resources(app, conflict));
        assertEquals("preparing", MigrationTracker.loadResource(app, handle).state);
        assertEquals("SHARE_RESOURCE_PERSISTED_REQUIRES_MIGRATION", MigrationTracker.loadOwnershipDebts(app, "share_d").get(0).error);
        String cleanupC = share("share_c", "cleanup_pending", null, null);
        // While share_c is owed, cleaning it up is refused with the same conflict code.
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_CONFLICT", GalnerioKeyStore.cleanup_share_resources(app, cleanupC));

        // A reconcile without the clashing shares clears every debt and commits the row, after
        // which the same cleanup succeeds.
        assertNull(GalnerioKeyStore.reconcile_share_resources(app, "[" + a + "]"));
        assertTrue(MigrationTracker.ownershipDebtKeys(app).isEmpty());
        assertNull(GalnerioKeyStore.cleanup_share_resources(app, cleanupC));
        assertEquals("committed", MigrationTracker.loadResource(app, handle).state);

        // A quarantined share's legacy_uri resource claimed twice is owed too, and the debt reads back.
        String quarantined = share("share_q", "quarantined", handle, "legacy_uri");
        // The debt records the storage named in the descriptor, here legacy_uri, even for a
        // quarantined share.
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_CONFLICT", GalnerioKeyStore.reconcile_share_resources(app, "[" + a + "," + quarantined + "]"));
        assertEquals("legacy_uri", MigrationTracker.loadOwnershipDebts(app, "share_q").get(0).storage);
    }

    @Test
    public void cleaningUpAShareDeletesItsFilesAndReleasesItsLegacyGrants() throws Exception {
        Uri owed = grantDebt("share_q", "q.pdf");
        Uri other = grantDebt("share_r", "r.pdf");
        // share_q gets two spooled files, one stripped of its ledger row. share_r's grant and file
        // are what cleanup must leave alone.
        String file = spooled("share_q", "q.jpg", new byte[]{7});
        String lost = spooled("share_q", "q2.jpg", new byte[]{6});
        assertTrue(app.getSharedPreferences("galnerio_share_resource_ledger", 0).edit().remove("resource:" + lost).commit());
        String otherFile = spooled("share_r", "r.jpg", new byte[]{8});

        // Cleanup deletes both listed handles whether or not a ledger row still exists, and
        // releases only share_q's grant.
        assertNull(GalnerioKeyStore.cleanup_share_resources(app, "{\"share_id\":\"share_q\",\"status\":\"cleanup_pending\",\"resources\":["
                + "{\"uri_handle\":\"" + file + "\",\"storage\":\"private_spool\"},{\"uri_handle\":\"" + lost + "\",\"storage\":\"private_spool\"}]}"));

        assertTrue(!granted().contains(owed));
        assertTrue(granted().contains(other));
        assertTrue(gone(file) && gone(lost));
        assertTrue(ShareFileSpool.hasCompleteFile(app, otherFile));
        // A share whose status is not cleanup_pending is refused, and its grant stays.
        assertEquals("SHARE_RESOURCE_CLEANUP_STATUS_INVALID",
                GalnerioKeyStore.cleanup_share_resources(app, share("share_r", "pending", null, null)));
        assertTrue(granted().contains(other));
    }

    @Test
    public void callbacksAnswerWithACodeAndNeverThrow() throws Exception {
        // While any operation is open, both callbacks answer OPERATION_ACTIVE rather than block or
        // throw.
        MigrationTracker.beginOperation("share_busy");
        try {
            assertEquals("SHARE_RESOURCE_OPERATION_ACTIVE", GalnerioKeyStore.reconcile_share_resources(app, "[]"));
            assertEquals("SHARE_RESOURCE_OPERATION_ACTIVE",
                    GalnerioKeyStore.cleanup_share_resources(app, share("share_x", "cleanup_pending", null, null)));
        } finally {
            MigrationTracker.endOperation("share_busy");
        }
        // Each malformed input maps to its own code: unparseable JSON, an unknown status, an extra
        // field, a handle not in rt_ hex form, and one share_id given twice.
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "{not json"));
        assertEquals("SHARE_RESOURCE_STATUS_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "[" + share("share_x", "done", null, null) + "]"));
        assertEquals("SHARE_RESOURCE_FIELD_INVALID", GalnerioKeyStore.cleanup_share_resources(app, "{\"share_id\":\"share_x\",\"status\":\"cleanup_pending\",\"resources\":[],\"extra\":1}"));
        assertEquals("SHARE_RESOURCE_HANDLE_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "[" + share("share_x", "pending", "rt_XYZ", "private_spool") + "]"));
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE", GalnerioKeyStore.reconcile_share_resources(app,
                "[" + share("share_x", "pending", null, null) + "," + share("share_x", "quarantined", null, null) + "]"));
        // An empty array is a valid reconcile once no operation is open.
        assertNull(GalnerioKeyStore.reconcile_share_resources(app, "[]"));
    }
}
