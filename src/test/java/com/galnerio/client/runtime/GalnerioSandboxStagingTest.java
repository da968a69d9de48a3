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

/**
 * The staging calls a sandbox script makes on its Bridge, over documents the page picked. The
 * documents come from a stand-in document provider (the device's storage provider).
 */
@RunWith(RobolectricTestRunner.class)
public class GalnerioSandboxStagingTest {
    static final String AUTHORITY = "test.documents";
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");

    /** Stand-in for a storage provider: documents are the files of one directory; "root" is the directory. */
    public static final class Documents extends ContentProvider {
        static File root;

        static File file(Uri uri) {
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
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            if (file.exists()) {
                cursor.addRow(new Object[]{file.getName(), file.length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return file(uri).getName().endsWith(".txt") ? "text/plain" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument") && new File(root, name).createNewFile()) {
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
                } else if (method.equals("android:renameDocument") && file(uri).renameTo(new File(root, name))) {
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
                } else if (method.equals("android:deleteDocument")) {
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
        main = GalnerioTamaigotOverlayServiceTest.mainScreen();
        GalnerioSandboxRunnerTest.freeSpace(main);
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
        if (content != null) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            Files.write(new File(Documents.root, name).toPath(), bytes);
            shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        }
        return uri;
    }

    /** The page picks a document (run:file/pick) or a directory (run:dir/pick); the handle it gets back. */
    static String pick(String command, Uri picked, int grants) throws Exception {
        GalnerioTamaigotOverlayServiceTest.resolve(main, command, new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Intent result = new Intent().setData(picked).addFlags(grants);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject details = GalnerioSandboxRunnerTest.pageEvent(main).getJSONObject("details");
        return (details.has("files") ? details.getJSONArray("files").getJSONObject(0) : details).getString("uri_handle");
    }

    static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

    /** The bridge a run's script gets, over that run's staging. */
    static GalnerioSandboxRunner.Bridge bridge(GalnerioSandboxStaging staging, String runId) {
        GalnerioSandboxRunner runner = new GalnerioSandboxRunner(main, new CallbackDispatcher(1, main.runtime));
        return runner.new Bridge(runId, staging);
    }

    static JSONObject data(String reply) throws Exception {
        JSONObject object = new JSONObject(reply);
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
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, "sbx_1_1");
        GalnerioSandboxRunner.Bridge bridge = bridge(staging, "sbx_1_1");

        JSONObject input = data(bridge.stage_input(file));
        assertEquals("input", input.getString("kind"));
        assertEquals("notes.txt", input.getString("display_name"));
        assertEquals("text/plain", input.getString("mime_type"));
        assertEquals(3L, input.getLong("size_bytes"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", input.getString("sha256"));
        File staged = new File(input.getString("path"));
        assertEquals(staging.runDir, staged.getParentFile());
        assertEquals("abc", new String(Files.readAllBytes(staged.toPath()), StandardCharsets.UTF_8));

        JSONObject output = data(bridge.staging_output("../report.txt"));
        File out = new File(output.getString("path"));
        assertEquals(staging.runDir, out.getParentFile());
        assertEquals("output", output.getString("kind"));
        assertEquals("_report.txt", output.getString("display_name"));
        assertEquals(536870912L, output.getLong("max_bytes"));
        assertEquals(1073741824L - 3L, output.getLong("remaining_quota_bytes"));
        assertEquals(0L, out.length());

        assertEquals("SANDBOX_STAGING_OUTPUT_REQUIRED", error(bridge.publish_output(staged.getPath(), file, null, null)));
        assertEquals("file", data(bridge.cleanup_staging(staged.getPath())).getString("scope"));
        assertFalse(staged.exists());
        assertEquals("SANDBOX_STAGING_PATH_UNKNOWN", error(bridge.cleanup_staging(staged.getPath())));
        assertEquals("run", data(bridge.cleanup_staging(null)).getString("scope"));
        assertEquals(0, staging.runDir.list().length);
        staging.close();
        assertFalse(staging.runDir.exists());
        assertEquals("SANDBOX_STAGING_CLOSED", error(bridge.staging_output("late.txt")));
    }
}
