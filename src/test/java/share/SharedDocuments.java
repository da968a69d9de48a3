/*
 * A content provider for docs.example that answers from a static map keyed by a Uri's last path
 * segment. openFile copies the bytes to a temp file and returns a read-only descriptor. query
 * first counts down opened and then waits on hold, so a test can see a query begin and stall it.
 */
package share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * A sending app's documents provider (authority "docs.example"): serves the bytes the test put
 * under a path, with their name and size; its answer to a query can be held until a latch opens.
 */
public class SharedDocuments extends ContentProvider {
    /**
     * Static and shared by every instance and test. register clears it, so documents must be put
     * after register.
     */
    public static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * When set, query waits on it for up to 20 seconds and returns null if it has not opened by
     * then.
     */
    public static volatile CountDownLatch hold;
    /**
     * When set, counted down at the start of every query, before any wait on hold.
     */
    public static volatile CountDownLatch opened;

    /** Registers the provider afresh, with no documents and nothing held. */
    public static void register() {
        FILES.clear();
        hold = null;
        opened = null;
        // Installs a new provider instance under docs.example for the current test application.
        Robolectric.setupContentProvider(SharedDocuments.class, "docs.example");
    }

    /** The content Uri of a document with these bytes. */
    public static Uri put(String name, byte[] bytes) {
        // A later put with the same name replaces the earlier bytes.
        FILES.put(name, bytes);
        return Uri.parse("content://docs.example/" + name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is looked up, so any path ending in the same name finds the
        // same bytes.
        byte[] bytes = FILES.get(uri.getLastPathSegment());
        if (bytes == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Each open writes a fresh temp file, so every reader gets its own descriptor over a
            // full copy.
            File file = File.createTempFile("doc", ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (opened != null) {
            opened.countDown();
        }
        try {
            // A timeout or an interrupt both give a null cursor instead of an exception.
            if (hold != null && !hold.await(20, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        byte[] bytes = FILES.get(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // An unknown name gives an empty cursor rather than null.
        if (bytes != null) {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), (long) bytes.length});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only .pdf names report a MIME type, and everything else reports null.
        return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The provider is read-only: insert, delete and update change nothing.
     */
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
