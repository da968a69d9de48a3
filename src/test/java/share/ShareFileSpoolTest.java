/*
 * Checks that the encrypted spool refuses files altered on disk, that purging removes both its
 * files and its key store key, and that only spool-backed handles can be opened through it. Files
 * come from spool(), which writes a 100-byte document for a pending row inside an operation.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** The spool's services for other parts: reading a spooled file back, and purging the spool. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileSpoolTest {
    private Application app;

    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        SharedDocuments.register();
        app = RuntimeEnvironment.getApplication();
    }

    /** A shared document of 100 bytes written into the spool for a share being prepared. */
    private String spool(String handle) throws Exception {
        ShareCancellation cancellation = new ShareCancellation();
        MigrationTracker.beginOperation("share_t");
        try {
            synchronized (MigrationTracker.LOCK) {
                MigrationTracker.createPendingResource(app, "share_t", handle, null);
            }
            // The pending row is created first, and the copy is written while the operation is
            // still open.
            ShareFileSpool.writeEncryptedCopy(app, SharedDocuments.put("t.txt", new byte[100]), "share_t", handle, cancellation);
        } finally {
            cancellation.cancelDeadline();
            MigrationTracker.endOperation("share_t");
        }
        return handle;
    }

    @Test
    public void aSpoolFileChangedOnDiskIsNotReadBack() throws Exception {
        String handle = spool("rt_00000000000000000000000000000077");
        assertEquals(100L, ShareFileSpool.measurePlaintextSize(app, handle));
        Path file = ShareFileSpool.encryptedFile(app, handle).toPath();
        byte[] raw = Files.readAllBytes(file);

        // Flipping one bit inside the file fails the authentication check, which surfaces as an
        // IOException caused by AEADBadTagException. The bit is then flipped back so only the next
        // change matters.
        raw[40] ^= 1;
        Files.write(file, raw);
        try {
            ShareFileSpool.measurePlaintextSize(app, handle);
            fail();
        } catch (IOException refused) {
            assertTrue(refused.getCause() instanceof AEADBadTagException);
        }
        raw[40] ^= 1;
        // A changed first byte is refused as an invalid envelope with an IllegalArgumentException
        // rather than an IOException.
        raw[0] = 'X';
        Files.write(file, raw);
        try {
            ShareFileSpool.openDecryptedStream(app, handle).close();
            fail();
        } catch (IllegalArgumentException refused) {
            assertEquals("SHARE_FILE_ENVELOPE_INVALID", refused.getMessage());
        }
    }

    @Test
    public void purgingTheSpoolDropsItsKeyAndOnlySpoolHandlesAreReadBack() throws Exception {
        String spooled = spool("rt_00000000000000000000000000000078");
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertTrue(keys.containsAlias("galnerio.runtime.share-file.v1"));

        // purgeAll returns Kotlin's Unit. Afterwards the spool key alias is gone from the
        // AndroidKeyStore and no spool files remain.
        assertEquals(kotlin.Unit.INSTANCE, ShareFileSpool.purgeAll(app));
        assertFalse(keys.containsAlias("galnerio.runtime.share-file.v1"));
        assertFalse(ShareFileSpool.hasSpoolFiles(app, spooled));

        // A handle backed by a content URI is refused with a storage code rather than read, and
        // never counts as a complete spool file.
        String uriHandle = GalnerioRuntimeHandleStore.createHandle(app, Uri.parse("content://docs.example/a.pdf"), "file", false, false);
        try {
            ShareFileSpool.openDecryptedStream(app, uriHandle).close();
            fail();
        } catch (IllegalArgumentException refused) {
            assertEquals("SHARE_FILE_HANDLE_STORAGE_INVALID", refused.getMessage());
        }
        assertFalse(ShareFileSpool.hasCompleteFile(app, uriHandle));
    }
}
