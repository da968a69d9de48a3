package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** The spool's services for other parts: reading a spooled file back, and purging the spool. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileSpoolTest {

    @Test
    public void purgingTheSpoolDropsItsKeyAndOnlySpoolHandlesAreReadBack() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ShareFileSpool.getOrCreateKey();
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertTrue(keys.containsAlias("galnerio.runtime.share-file.v1"));

        assertEquals(kotlin.Unit.INSTANCE, ShareFileSpool.purgeAll(app));
        assertFalse(keys.containsAlias("galnerio.runtime.share-file.v1"));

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
