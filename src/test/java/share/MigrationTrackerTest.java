package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioKeyStore;

import java.util.ArrayList;
import java.util.List;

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
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** A ledger row left by a share whose files were being prepared, as the share ingress writes it. */
    private String preparedRow(String shareId, String handle) throws Exception {
        MigrationTracker.beginOperation(shareId);
        try {
            synchronized (MigrationTracker.LOCK) {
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
            MigrationTracker.migrateLegacyGrant(app, shareId, LegacyShareMigration.sha256Hex("persisted_uri\0" + uri), uri);
        } finally {
            MigrationTracker.endOperation(shareId);
        }
        return uri;
    }

    private List<Uri> granted() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            uris.add(permission.getUri());
        }
        return uris;
    }

    private static String share(String id, String status, String handle, String storage) {
        String resources = handle == null ? "" : "{\"uri_handle\":\"" + handle + "\",\"storage\":\"" + storage + "\"}";
        return "{\"share_id\":\"" + id + "\",\"status\":\"" + status + "\",\"resources\":[" + resources + "]}";
    }

    @Test
    public void reconcilingCommitsPendingSharesAndReleasesGrantsOfSharesGone() throws Exception {
        String handle = preparedRow("share_a", "rt_0123456789abcdef0123456789abcdef");
        Uri kept = grantDebt("share_q", "q.pdf");
        Uri owed = grantDebt("share_b", "b.pdf");

        assertNull(GalnerioKeyStore.reconcile_share_resources(app,
                "[" + share("share_a", "pending", handle, "private_spool") + "," + share("share_q", "quarantined", null, null) + "]"));

        assertEquals("committed", MigrationTracker.loadResource(app, handle).state);
        assertTrue(granted().contains(kept));
        assertTrue(!granted().contains(owed));
        assertEquals(1, MigrationTracker.legacyGrantDebts(app).size());
    }

    @Test
    public void conflictsBecomeDebtsThatHoldCleanupUntilAReconcileClearsThem() throws Exception {
        String handle = preparedRow("share_a", "rt_00000000000000000000000000000001");
        String a = share("share_a", "pending", handle, "private_spool");
        String conflict = "[" + a + "," + share("share_c", "pending", handle, "private_spool") + ","
                + share("share_d", "pending", "rt_00000000000000000000000000000002", "persisted_uri") + "]";

        assertEquals("SHARE_RESOURCE_DESCRIPTOR_CONFLICT", GalnerioKeyStore.reconcile_share_resources(app, conflict));
        assertEquals("preparing", MigrationTracker.loadResource(app, handle).state);
        assertEquals("SHARE_RESOURCE_PERSISTED_REQUIRES_MIGRATION", MigrationTracker.loadOwnershipDebts(app, "share_d").get(0).error);
        String cleanupC = share("share_c", "cleanup_pending", null, null);
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_CONFLICT", GalnerioKeyStore.cleanup_share_resources(app, cleanupC));

        assertNull(GalnerioKeyStore.reconcile_share_resources(app, "[" + a + "]"));
        assertTrue(MigrationTracker.ownershipDebtKeys(app).isEmpty());
        assertNull(GalnerioKeyStore.cleanup_share_resources(app, cleanupC));
        assertEquals("committed", MigrationTracker.loadResource(app, handle).state);
    }

    @Test
    public void cleaningUpAShareReleasesItsLegacyGrants() throws Exception {
        Uri owed = grantDebt("share_q", "q.pdf");
        Uri other = grantDebt("share_r", "r.pdf");

        assertNull(GalnerioKeyStore.cleanup_share_resources(app, share("share_q", "cleanup_pending", null, null)));

        assertTrue(!granted().contains(owed));
        assertTrue(granted().contains(other));
        assertEquals("SHARE_RESOURCE_CLEANUP_STATUS_INVALID",
                GalnerioKeyStore.cleanup_share_resources(app, share("share_r", "pending", null, null)));
        assertTrue(granted().contains(other));
    }

    @Test
    public void callbacksAnswerWithACodeAndNeverThrow() throws Exception {
        MigrationTracker.beginOperation("share_busy");
        try {
            assertEquals("SHARE_RESOURCE_OPERATION_ACTIVE", GalnerioKeyStore.reconcile_share_resources(app, "[]"));
            assertEquals("SHARE_RESOURCE_OPERATION_ACTIVE",
                    GalnerioKeyStore.cleanup_share_resources(app, share("share_x", "cleanup_pending", null, null)));
        } finally {
            MigrationTracker.endOperation("share_busy");
        }
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "{not json"));
        assertEquals("SHARE_RESOURCE_STATUS_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "[" + share("share_x", "done", null, null) + "]"));
        assertEquals("SHARE_RESOURCE_FIELD_INVALID", GalnerioKeyStore.cleanup_share_resources(app, "{\"share_id\":\"share_x\",\"status\":\"cleanup_pending\",\"resources\":[],\"extra\":1}"));
        assertEquals("SHARE_RESOURCE_HANDLE_INVALID", GalnerioKeyStore.reconcile_share_resources(app, "[" + share("share_x", "pending", "rt_XYZ", "private_spool") + "]"));
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE", GalnerioKeyStore.reconcile_share_resources(app,
                "[" + share("share_x", "pending", null, null) + "," + share("share_x", "quarantined", null, null) + "]"));
        assertNull(GalnerioKeyStore.reconcile_share_resources(app, "[]"));
    }
}
