/*
 * Checks the store that maps opaque rt_ handles to document URIs kept in the
 * galnerio_runtime_handles preferences. Handles are made either through the page's pickers, driven
 * by the staging test's device and pick helpers, or directly through createHandle and storeHandle.
 * The tests read them back through resolveUri, getKind, canWrite and the share queries, and look
 * into the raw preferences to see what is really written. Share handles carry an owning share id,
 * and removal and purging are checked to touch only handles of the right share while picked
 * handles and their URIs stay resolvable.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Map;

import kotlin.Result;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** Runtime handles: what the pickers, the share ingress and the sandbox keep documents under. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioRuntimeHandleStoreTest {
    /**
     * Document URI for the tests that create handles directly rather than through a picker.
     */
    static final Uri DOC = Uri.parse("content://test.documents/document/a.txt");

    /**
     * The raw preferences behind the store, read to see what is written and used to plant entries
     * by hand; the name has to match the store's own file or nothing here would see its entries.
     */
    static SharedPreferences handles(Context context) {
        return context.getSharedPreferences("galnerio_runtime_handles", Context.MODE_PRIVATE);
    }

    @Test
    public void aPickedDocumentIsKeptUnderOneEncryptedHandle() throws Exception {
        // device() sets the static main that the following helper calls read, so it has to run
        // first.
        GalnerioSandboxStagingTest.device();
        MainActivity main = GalnerioSandboxStagingTest.main;
        Uri notes = GalnerioSandboxStagingTest.document("notes.txt", "abc");
        String first = GalnerioSandboxStagingTest.pick("run:file/pick", notes, GalnerioSandboxStagingTest.READ_WRITE);
        // The second pick grants only read, yet it gets the same handle: one handle per picked
        // URI, and the first pick's writable flag is kept, as the canWrite check below shows.
        String again = GalnerioSandboxStagingTest.pick("run:file/pick", notes, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Handles are rt_ followed by 32 lowercase hex digits; a handle off this shape, such as
        // rt_ABC in the next test, is refused as invalid.
        assertTrue(first, first.matches("rt_[0-9a-f]{32}"));
        assertEquals(first, again);
        assertEquals(notes, GalnerioRuntimeHandleStore.resolveUri(main, first));
        assertEquals("file", GalnerioRuntimeHandleStore.getKind(main, first));
        assertTrue(GalnerioRuntimeHandleStore.isPersisted(main, first));
        assertTrue(GalnerioRuntimeHandleStore.canWrite(main, first));
        // No stored value may contain the display name, which would appear inside a plain URI, so
        // the URI cannot be kept in the clear.
        for (Map.Entry<String, ?> entry : handles(main).getAll().entrySet()) {
            assertFalse(entry.getKey(), String.valueOf(entry.getValue()).contains("notes.txt"));
        }
    }

    @Test
    public void handlesRefuseBadInputAndMigrateLegacyEntries() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        String file = GalnerioRuntimeHandleStore.createHandle(context, DOC, "file", false, false);
        // The same URI under another kind yields a different handle, so the kind is part of what
        // identifies an entry.
        assertNotEquals(file, GalnerioRuntimeHandleStore.createHandle(context, DOC, "dir", false, false));
        assertFalse(GalnerioRuntimeHandleStore.canWrite(context, file));
        // Removing a well-formed handle that was never stored still reports true.
        assertTrue(GalnerioRuntimeHandleStore.removeIfPresent(context, "rt_" + "f".repeat(32)));
        String spool = "rt_" + "3".repeat(32);
        // A spool handle owned by share s2 is encrypted but neither persisted nor writable, and it
        // names no URI, so resolving it throws instead of returning a value.
        GalnerioRuntimeHandleStore.markShareSpool(context, spool, "s2");
        assertTrue(GalnerioRuntimeHandleStore.isEncryptedShare(context, spool, "s2"));
        assertFalse(GalnerioRuntimeHandleStore.isPersistedShare(context, spool, "s2"));
        assertFalse(GalnerioRuntimeHandleStore.canWrite(context, spool));
        try {
            GalnerioRuntimeHandleStore.resolveUri(context, spool);
            throw new AssertionError("a spool resolved to a uri");
        } catch (IllegalArgumentException expected) {
            assertEquals("URI_HANDLE_NOT_URI_BACKED", expected.getMessage());
        }
        GalnerioRuntimeHandleStore.removeHandle(context, spool);
        // Each row holds a URI, a kind and the error code expected: an https scheme is refused,
        // and so is the kind link.
        for (String[] bad : new String[][]{{"https://x/y", "file", "URI_HANDLE_SCHEME_INVALID"}, {"content://x/y", "link", "URI_HANDLE_KIND_INVALID"}}) {
            try {
                GalnerioRuntimeHandleStore.createHandle(context, Uri.parse(bad[0]), bad[1], true, true);
                throw new AssertionError(bad[2]);
            } catch (IllegalArgumentException expected) {
                assertEquals(bad[2], expected.getMessage());
            }
        }
        try {
            GalnerioRuntimeHandleStore.resolveUri(context, "rt_ABC");
            throw new AssertionError("resolved an invalid handle");
        } catch (IllegalArgumentException expected) {
            assertEquals("URI_HANDLE_INVALID", expected.getMessage());
        }

        // An entry written before URIs were encrypted is read once and rewritten encrypted, keeping its owner.
        String legacy = "rt_" + "1".repeat(32);
        // Plants an entry in the old layout, a plain :uri key beside kind, persisted, purpose and
        // share_id, committed synchronously so the store reads it at once.
        handles(context).edit().putString(legacy + ":uri", DOC.toString()).putString(legacy + ":kind", "file")
                .putBoolean(legacy + ":persisted", true).putString(legacy + ":purpose", "share").putString(legacy + ":share_id", "s1").commit();
        // The legacy entry answers share queries before it has been rewritten.
        assertTrue(GalnerioRuntimeHandleStore.isPersistedShare(context, legacy, "s1"));
        assertEquals(DOC, GalnerioRuntimeHandleStore.resolveUri(context, legacy));
        // After the first resolve the plain :uri key is gone and :uri_encrypted holds the URI; the
        // checks after it show the owner and the URI survive the rewrite.
        assertNull(handles(context).getString(legacy + ":uri", null));
        assertTrue(handles(context).contains(legacy + ":uri_encrypted"));
        assertTrue(GalnerioRuntimeHandleStore.isPersistedShare(context, legacy, "s1"));
        assertFalse(GalnerioRuntimeHandleStore.isPersistedShare(context, legacy, "s2"));
        assertEquals(DOC, GalnerioRuntimeHandleStore.resolveUri(context, legacy));

        // Share handles go only with their own share.
        assertFalse(GalnerioRuntimeHandleStore.removeShareHandle(context, legacy, "s2"));
        assertTrue(GalnerioRuntimeHandleStore.hasHandle(context, legacy));
        assertTrue(GalnerioRuntimeHandleStore.removeShareHandle(context, legacy, "s1"));
        assertFalse(GalnerioRuntimeHandleStore.hasHandle(context, legacy));
        // Removing a share handle that is already gone still returns true, so a repeated cleanup
        // does not fail.
        assertTrue(GalnerioRuntimeHandleStore.removeShareHandle(context, legacy, "s1"));
    }

    @Test
    public void purgingSharesReleasesTheirGrantsAndKeepsOtherHandles() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        String picked = GalnerioRuntimeHandleStore.createHandle(context, DOC, "file", true, true);
        Uri shared = Uri.parse("content://test.documents/document/shared.txt");
        // A real persisted read grant on the shared URI gives the purge something to release; the
        // picked DOC handle holds none, so the list is empty afterwards.
        context.getContentResolver().takePersistableUriPermission(shared, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String uriShare = "rt_" + "2".repeat(32);
        // Stores an entry under a chosen handle, owned by share s1.
        GalnerioRuntimeHandleStore.storeHandle(context, uriShare, shared, "file", true, false, "s1");

        // On success the Kotlin Result reaches Java unwrapped, as Unit itself; a failure comes
        // back boxed as Result.Failure, as the orphan case shows.
        assertEquals(Unit.INSTANCE, GalnerioRuntimeHandleStore.purgeShareHandles(context));
        assertFalse(GalnerioRuntimeHandleStore.hasHandle(context, uriShare));
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals(DOC, GalnerioRuntimeHandleStore.resolveUri(context, picked));

        // A share entry without its owner stops the purge and stays.
        String orphan = "rt_" + "4".repeat(32);
        // An entry marked with purpose share but with no share_id key.
        handles(context).edit().putString(orphan + ":kind", "file").putString(orphan + ":purpose", "share").commit();
        Object failed = GalnerioRuntimeHandleStore.purgeShareHandles(context);
        assertTrue(failed instanceof Result.Failure);
        assertEquals("SHARE_RESOURCE_HANDLE_OWNER_MISSING", ((Result.Failure) failed).exception.getMessage());
        // The entry that stopped the purge is left in place.
        assertTrue(GalnerioRuntimeHandleStore.hasHandle(context, orphan));
    }
}
