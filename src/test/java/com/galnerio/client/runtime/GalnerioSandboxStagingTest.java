/*
 * Exercises GalnerioSandboxStaging and the Bridge methods a script calls on it, over documents
 * served by an in-test provider that maps document ids to files in one directory. device() puts
 * the app on screen, gives its cache free space and registers the provider; document() writes a
 * file there and pick() runs the real picker flow so the page gets back a handle, and the runner
 * and handle store tests reuse these helpers. Each test builds a staging for a made-up run id,
 * calls the bridge and reads its JSON replies through data() and error(). The tests cover staging
 * paths, quota and entry limits, handle checks on publish, sweeping of old run directories and the
 * storage report.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The staging calls a sandbox script makes on its Bridge, over documents the page picked. The
 * documents come from a stand-in document provider (the device's storage provider).
 */
@RunWith(RobolectricTestRunner.class)
public class GalnerioSandboxStagingTest {
    /**
     * Authority the provider is registered under; every document and tree URI here is built on it.
     */
    static final String AUTHORITY = "test.documents";
    /**
     * Tree URI whose document id is root, which the provider maps to its whole directory.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");

    /** Stand-in for a storage provider: documents are the files of one directory; "root" is the directory. */
    public static final class Documents extends ContentProvider {
        /**
         * Set by device() before the provider is registered, and read by both the provider and the
         * tests.
         */
        static File root;

        static File file(Uri uri) {
            // Any other id is a file name directly inside root, so ids built from names map one to
            // one onto files.
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            // Only display name and size are served; a missing file gives an empty cursor rather
            // than an error.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            if (file.exists()) {
                cursor.addRow(new Object[]{file.getName(), file.length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type depends only on the .txt suffix, so notes.txt is text/plain while big.bin
            // and the root directory are application/octet-stream.
            return file(uri).getName().endsWith(".txt") ? "text/plain" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract helpers reach the provider through call with these method names,
            // passing the URI and display name in the extras.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            try {
                // Create and rename answer with the new document's URI under TREE; a failed create
                // or rename, or any other method, throws rather than returning an empty bundle.
                if (method.equals("android:createDocument") && new File(root, name).createNewFile()) {
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
                } else if (method.equals("android:renameDocument") && file(uri).renameTo(new File(root, name))) {
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
                } else if (method.equals("android:deleteDocument")) {
                    // Delete returns an empty bundle whether or not the file went away.
                    file(uri).delete();
                } else {
                    throw new IllegalStateException(method);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static MainActivity main;

    /** The app on screen, its storage provider holding documents, and free space on its cache. */
    static MainActivity device() throws Exception {
        // Sets the static main that document, pick and bridge read.
        main = StartExample.mainScreen();
        GalnerioSandboxRunnerTest.freeSpace(main);
        // The provider's directory sits beside the cache dir and is wiped first, so files from an
        // earlier test never show up.
        Documents.root = new File(main.getCacheDir().getParentFile(), "provider");
        GalnerioSandboxStagingPolicy.deleteRecursively(Documents.root);
        Documents.root.mkdirs();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        return main;
    }

    /**
     * A document of the provider. Its bytes are read through the content resolver's registered
     * stream: the host cannot close a provider's file descriptor (see the report).
     */
    static Uri document(String name, String content) throws IOException {
        Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, name);
        // Null content gives only the URI, with no file and no stream, for a handle whose document
        // is never read.
        if (content != null) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            Files.write(new File(Documents.root, name).toPath(), bytes);
            shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        }
        return uri;
    }

    /** The page picks a document (run:file/pick) or a directory (run:dir/pick); the handle it gets back. */
    static String pick(String command, Uri picked, int grants) throws Exception {
        // The pick command starts the system picker from the activity; idling lets that start
        // happen before the result is sent.
        GalnerioTamaigotOverlayServiceTest.resolve(main, command, new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The picker's reply carries the picked URI and the grant flags, which decide what the
        // handle may later do.
        Intent result = new Intent().setData(picked).addFlags(grants);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // A file pick answers with a files array and a dir pick with the handle in details itself;
        // either way the first handle is returned.
        JSONObject details = GalnerioSandboxRunnerTest.pageEvent(main).getJSONObject("details");
        return (details.has("files") ? details.getJSONArray("files").getJSONObject(0) : details).getString("uri_handle");
    }

    /**
     * Read, write and persistable together: what a pick needs for a handle that is both persisted
     * and writable.
     */
    static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

    /** The bridge a run's script gets, over that run's staging. */
    static GalnerioSandboxRunner.Bridge bridge(GalnerioSandboxStaging staging, String runId) {
        // A fresh runner, apart from the one main.runtime holds, built only to host the bridge.
        GalnerioSandboxRunner runner = new GalnerioSandboxRunner(main, new CallbackDispatcher(1, main.runtime));
        return runner.new Bridge(runId, staging);
    }

    static JSONObject data(String reply) throws Exception {
        JSONObject object = new JSONObject(reply);
        // Bridge replies are JSON with ok and either data or error_code; these helpers fail the
        // test when the other one comes back.
        assertTrue(reply, object.getBoolean("ok"));
        return object.getJSONObject("data");
    }

    static String error(String reply) throws Exception {
        JSONObject object = new JSONObject(reply);
        assertFalse(reply, object.getBoolean("ok"));
        return object.getString("error_code");
    }

    @Test
    public void aScriptStagesThePickedInputAndAnOutputThenCleansUp() throws Exception {
        device();
        Uri notes = document("notes.txt", "abc");
        String file = pick("run:file/pick", notes, READ_WRITE);
        // A staging for a made-up run id; no runner or script is started.
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, "sbx_1_1");
        GalnerioSandboxRunner.Bridge bridge = bridge(staging, "sbx_1_1");

        JSONObject input = data(bridge.stage_input(file));
        assertEquals("input", input.getString("kind"));
        assertEquals("notes.txt", input.getString("display_name"));
        assertEquals("text/plain", input.getString("mime_type"));
        assertEquals(3L, input.getLong("size_bytes"));
        // The SHA-256 hex of the three staged bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", input.getString("sha256"));
        File staged = new File(input.getString("path"));
        // Inputs are copied flat into the run's own directory.
        assertEquals(staging.runDir, staged.getParentFile());
        assertEquals("abc", new String(Files.readAllBytes(staged.toPath()), StandardCharsets.UTF_8));

        // A name with a parent step still lands directly in runDir, and its display name becomes
        // _report.txt.
        JSONObject output = data(bridge.staging_output("../report.txt"));
        File out = new File(output.getString("path"));
        assertEquals(staging.runDir, out.getParentFile());
        assertEquals("output", output.getString("kind"));
        assertEquals("_report.txt", output.getString("display_name"));
        // Each output may grow to 512 MiB, and the quota left is 1 GiB less the 3 bytes the input
        // took.
        assertEquals(536870912L, output.getLong("max_bytes"));
        assertEquals(1073741824L - 3L, output.getLong("remaining_quota_bytes"));
        assertEquals(0L, out.length());

        // Only outputs can be published; an input path is refused.
        assertEquals("SANDBOX_STAGING_OUTPUT_REQUIRED", error(bridge.publish_output(staged.getPath(), file, null, null)));
        assertEquals("file", data(bridge.cleanup_staging(staged.getPath())).getString("scope"));
        assertFalse(staged.exists());
        // A second cleanup of the same path finds nothing to remove.
        assertEquals("SANDBOX_STAGING_PATH_UNKNOWN", error(bridge.cleanup_staging(staged.getPath())));
        // A null path clears the whole run directory, while the directory itself stays until
        // close.
        assertEquals("run", data(bridge.cleanup_staging(null)).getString("scope"));
        assertEquals(0, staging.runDir.list().length);
        staging.close();
        assertFalse(staging.runDir.exists());
        // After close the bridge's staging calls fail as closed.
        assertEquals("SANDBOX_STAGING_CLOSED", error(bridge.staging_output("late.txt")));
    }

    @Test
    public void handlesMustBePersistedWritableDocumentsOfTheRightKind() throws Exception {
        device();
        Uri notes = document("notes.txt", "abc");
        String readOnly = pick("run:file/pick", notes, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String writable = pick("run:file/pick", document("notes2.txt", "abc"), READ_WRITE);
        String dir = pick("run:dir/pick", TREE, READ_WRITE);
        // The persisted flag is false, so publish and stage_input refuse it; with null content no
        // document stands behind it.
        String notPersisted = GalnerioRuntimeHandleStore.createHandle(main, document("n.txt", null), "file", false, true);
        // A file URI rather than a document provider URI.
        String plainFile = GalnerioRuntimeHandleStore.createHandle(main, Uri.fromFile(new File(main.getFilesDir(), "a.txt")), "file", true, true);
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, "sbx_2_1");
        GalnerioSandboxRunner.Bridge bridge = bridge(staging, "sbx_2_1");
        String out = data(bridge.staging_output("r.txt")).getString("path");
        // One byte so the output is not empty.
        Files.write(new File(out).toPath(), new byte[]{'x'});

        // A path one character off the output's is not a known output.
        assertEquals("SANDBOX_STAGING_OUTPUT_UNKNOWN", error(bridge.publish_output(out + "x", writable, null, null)));
        // rt_nope fails the handle shape, while a well-formed handle with no entry is unknown.
        assertEquals("SANDBOX_STAGING_URI_HANDLE_INVALID", error(bridge.publish_output(out, "rt_nope", null, null)));
        assertEquals("SANDBOX_STAGING_URI_HANDLE_UNKNOWN", error(bridge.publish_output(out, "rt_" + "0".repeat(32), null, null)));
        // The read-only pick makes the handle unwritable.
        assertEquals("SANDBOX_STAGING_DESTINATION_NOT_WRITABLE", error(bridge.publish_output(out, readOnly, null, null)));
        assertEquals("SANDBOX_STAGING_URI_HANDLE_NOT_PERSISTED", error(bridge.publish_output(out, notPersisted, null, null)));
        assertEquals("SANDBOX_STAGING_SAF_HANDLE_REQUIRED", error(bridge.publish_output(out, plainFile, null, null)));
        // Publishing into the tree with a name is refused when the mime type is the bare type
        // text.
        assertEquals("SANDBOX_STAGING_MIME_TYPE_INVALID", error(bridge.publish_output(out, dir, "r.txt", "text")));
        // A picked file is written only while it is empty; one with content is left as it was.
        assertEquals("SANDBOX_STAGING_ATOMIC_TREE_REQUIRED", error(bridge.publish_output(out, writable, null, "text/plain")));
        assertEquals("abc", new String(Files.readAllBytes(new File(Documents.root, "notes2.txt").toPath()), StandardCharsets.UTF_8));
        // Inputs must come from file handles, so the tree handle is refused.
        assertEquals("SANDBOX_STAGING_FILE_HANDLE_REQUIRED", error(bridge.stage_input(dir)));
        assertEquals("SANDBOX_STAGING_URI_HANDLE_NOT_PERSISTED", error(bridge.stage_input(notPersisted)));

        // Failed publishes leave no sealed copy behind and release the output.
        assertEquals(1, staging.runDir.list().length);
        assertEquals("file", data(bridge.cleanup_staging(out)).getString("scope"));
        staging.close();
    }

    @Test
    public void stagingKeepsToItsQuotaItsEntryLimitAndTheFreeSpace() throws Exception {
        device();
        File cache = main.getCacheDir();
        // 128 MiB stay free for the device; one block more is all a run may stage.
        ShadowStatFs.registerStats(cache, 65536, 32769, 32769);
        GalnerioSandboxStaging small = new GalnerioSandboxStaging(main, "sbx_3_1");
        // 32769 free blocks of 4096 bytes less the 32768 kept for the 128 MiB reserve leave one
        // block, 4096 bytes, as the quota.
        assertEquals(4096L, small.quotaBytes);
        String big = pick("run:file/pick", document("big.bin", "x".repeat(5000)), READ_WRITE);
        GalnerioSandboxRunner.Bridge bridge = bridge(small, "sbx_3_1");
        // The 5000-byte document is larger than the 4096-byte quota.
        assertEquals("SANDBOX_STAGING_QUOTA_EXCEEDED", error(bridge.stage_input(big)));
        // Sixty-four outputs fit; the sixty-fifth hits the entry limit.
        for (int i = 0; i < 64; i++) {
            data(bridge.staging_output("o" + i + ".txt"));
        }
        assertEquals("SANDBOX_STAGING_ENTRY_LIMIT_EXCEEDED", error(bridge.staging_output("one-more.txt")));
        small.close();

        File root = new File(cache, "galnerio-sandbox-staging");
        // Directories named run_ with 24 and 12 characters after it are what the sweep looks at;
        // keep does not match and is left alone.
        File old = new File(root, "run_" + "a".repeat(24) + "_" + "b".repeat(12));
        File recent = new File(root, "run_" + "c".repeat(24) + "_" + "d".repeat(12));
        File other = new File(root, "keep");
        old.mkdirs();
        recent.mkdirs();
        other.mkdirs();
        // Backdated two days; creating the next staging removes it, while recent, left at its
        // fresh time, stays.
        old.setLastModified(System.currentTimeMillis() - 2L * 86400000L);
        new GalnerioSandboxStaging(main, "sbx_3_2").close();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());

        // Exactly 128 MiB free leaves nothing above the reserve, so creating a staging throws.
        ShadowStatFs.registerStats(cache, 65536, 32768, 32768);
        try {
            new GalnerioSandboxStaging(main, "sbx_3_3");
            throw new AssertionError("staged without free space");
        } catch (GalnerioSandboxStagingPolicy.StagingError expected) {
            assertEquals("SANDBOX_STAGING_SPACE_UNAVAILABLE", expected.code);
        }
        // Only recent and keep remain: the failed staging left no directory of its own.
        assertEquals(2, root.list().length);
    }

    @Test
    public void theScriptSeesTheStorageItMayReach() throws Exception {
        device();
        // The device's shared storage; all-files access not yet allowed by the user.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        // MODE_DEFAULT here means the all-files permission is not granted.
        shadowOf(main.getSystemService(android.app.AppOpsManager.class)).setMode("android:manage_external_storage",
                main.getApplicationInfo().uid, main.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, "sbx_4_1");
        GalnerioSandboxRunner.Bridge bridge = bridge(staging, "sbx_4_1");
        JSONObject scoped = new JSONObject(bridge.storage());
        // Without all-files access the script sees the scoped rung: the app's files, external and
        // cache roots, files first, and it is told it may ask through the all-files settings
        // screen.
        assertEquals("scoped", scoped.getString("rung"));
        assertFalse(scoped.getBoolean("granted"));
        assertEquals("settings_all_files", scoped.getString("request"));
        assertTrue(scoped.getBoolean("requestable"));
        assertEquals("[\"app_files\",\"app_external\",\"app_cache\"]", names(scoped));
        assertEquals(main.getFilesDir().getAbsolutePath(), scoped.getJSONArray("roots").getJSONObject(0).getString("path"));

        // The user allows all-files access in the system settings.
        shadowOf(main.getSystemService(android.app.AppOpsManager.class)).setMode("android:manage_external_storage",
                main.getApplicationInfo().uid, main.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        JSONObject all = new JSONObject(bridge.storage());
        // Once allowed, the rung is all_files, shared storage, downloads and movies are listed
        // before the app's own roots, and nothing is left to request.
        assertEquals("all_files", all.getString("rung"));
        assertTrue(all.getBoolean("granted"));
        assertEquals("none", all.getString("request"));
        assertEquals("[\"shared\",\"downloads\",\"movies\",\"app_files\",\"app_external\",\"app_cache\"]", names(all));
        staging.close();
    }

    private static String names(JSONObject storage) throws Exception {
        // Gathers the root names in order into a JSON array string, so the whole list is compared
        // in one assertion.
        org.json.JSONArray names = new org.json.JSONArray();
        for (int i = 0; i < storage.getJSONArray("roots").length(); i++) {
            names.put(storage.getJSONArray("roots").getJSONObject(i).getString("name"));
        }
        return names.toString();
    }
}
