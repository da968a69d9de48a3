package share;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioKeyStore;
import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** The native core's legacy share migration callback (JNI, GalnerioKeyStore.migrate_share_resources). */
@RunWith(RobolectricTestRunner.class)
public class LegacyShareMigrationTest {
    private static final String TARGET = "rt_0000000000000000000000000000000a";
    private Application app;

    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    private String migrate(String json) {
        return GalnerioKeyStore.migrate_share_resources(app, json.getBytes(UTF_8));
    }

    private static String resource(String handle, String source, String legacyStorage, String target) {
        return "{\"uri_handle\":\"" + handle + "\"," + source + ",\"legacy_storage\":\"" + legacyStorage
                + "\",\"target_storage\":\"" + target + "\"}";
    }

    private static String batch(String shareId, String... resources) {
        return "{\"share_id\":\"" + shareId + "\",\"resources\":[" + String.join(",", resources) + "]}";
    }

    @Test
    public void aSourceOrTargetTheMigrationCannotOwnIsRefusedAndLeavesNothingBehind() throws Exception {
        String unknownSource = "[" + batch("share_l", resource(TARGET, "\"legacy_handle\":\"rt_0000000000000000000000000000000b\"", "transient_uri", "private_spool")) + "]";
        assertEquals("SHARE_LEGACY_SOURCE_UNAVAILABLE_RETRYABLE", migrate(unknownSource));
        assertEquals("SHARE_LEGACY_SOURCE_UNAVAILABLE_RETRYABLE", migrate(unknownSource));
        assertFalse(MigrationTracker.ACTIVE_SHARES.contains("share_l"));
        assertTrue(MigrationTracker.getResources(app).isEmpty());

        String taken = GalnerioRuntimeHandleStore.createHandle(app, Uri.parse("content://docs.example/outro.pdf"), "file", true, false);
        assertEquals("SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT", migrate("[" + batch("share_l",
                resource(taken, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("file", GalnerioRuntimeHandleStore.getKind(app, taken));
        assertTrue(MigrationTracker.getResources(app).isEmpty());
    }

    @Test
    public void malformedBatchesAreRefusedBeforeAnyWork() {
        String a = resource(TARGET, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "private_spool");
        assertEquals("SHARE_LEGACY_MIGRATION_HANDLE_CONFLICT", migrate("[" + batch("share_1", a) + "," + batch("share_2", a) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_BATCH_CONFLICT", migrate("[" + batch("share_1", a) + "," + batch("share_1",
                resource("rt_0000000000000000000000000000000c", "\"legacy_uri\":\"content://docs.example/c.pdf\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_SOURCE_INVALID", migrate("[" + batch("share_1", resource(TARGET,
                "\"legacy_uri\":\"content://docs.example/a.pdf\",\"legacy_handle\":\"rt_0000000000000000000000000000000b\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_SOURCE_INVALID", migrate("[" + batch("share_1", resource(TARGET, "\"legacy_uri\":\"https://example.org/a.pdf\"", "persisted_uri", "private_spool")) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_STORAGE_INVALID", migrate("[" + batch("share_1", resource(TARGET, "\"legacy_uri\":\"content://docs.example/a.pdf\"", "persisted_uri", "persisted_uri")) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_RESOURCE_LIMIT", migrate("[" + batch("share_1") + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_SHARE_ID_INVALID", migrate("[" + batch("share 1", a) + "]"));
        assertEquals("SHARE_LEGACY_MIGRATION_STORAGE_RETRYABLE", migrate("not json"));

        byte[] oversized = new byte[40 * 1024 * 1024 + 1];
        oversized[0] = '[';
        assertEquals("SHARE_LEGACY_MIGRATION_PAYLOAD_INVALID", GalnerioKeyStore.migrate_share_resources(app, oversized));
        assertEquals(0, oversized[0]);
        assertTrue(MigrationTracker.ACTIVE_SHARES.isEmpty());
    }
}
