/*
 * Creates a private staging directory for one run under the app cache, limits its size and file
 * count, and copies staged files out to Storage Access Framework destinations. The constructor
 * names the run directory from a SHA-256 of the namespace plus random UUID digits, deletes run
 * directories older than a day, and derives a byte quota from free space. resolveHandle turns a
 * stored handle into a content URI after checking storage type, persistence and granted
 * permissions. The two publish methods write through copyToDocument, verify the result by
 * re-reading it, and undo their changes if anything fails. close() flips the closed flag and
 * clears entries under lock, then deletes the run directory.
 */
package com.galnerio.client.runtime;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;

import com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.FileMetadata;
import com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;

import kotlin.Triple;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public final class GalnerioSandboxStaging implements AutoCloseable {
    /**
     * Set once by close(); ensureOpen() throws SANDBOX_STAGING_CLOSED after that.
     */
    public boolean closed;
    public final Context appContext;
    public final File stagingRoot;
    public final File runDir;
    /**
     * Fixed at construction as min(free bytes minus a 128 MiB reserve, 1 GiB), and always positive
     * once the constructor returns.
     */
    public final long quotaBytes;
    public final Object lock = new Object();
    /**
     * Raw insertion-ordered map; close() clears it while holding lock.
     */
    public final LinkedHashMap entries = new LinkedHashMap();

    /**
     * Matches the names the constructor builds: "run_", 24 lowercase hex digits, "_", 12 lowercase
     * hex digits. The stale purge deletes only children that match, so other files under the root
     * are kept.
     */
    public static final Regex runNamePattern = new Regex("^run_[a-f0-9]{24}_[a-f0-9]{12}$");

    public static final class Companion {
    }

    /**
     * Equality and hashCode include the mutable publishing flag, so changing that flag on an
     * instance already used as a hash key breaks lookup of it.
     */
    public static final class Entry {
        public final EntryKind kind;
        public final String displayName;
        public boolean publishing;

        public Entry(EntryKind kind, String displayName) {
            this.kind = kind;
            this.displayName = displayName;
            this.publishing = false;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (!(obj instanceof Entry)) return false;
                Entry entry = (Entry) obj;
                if (this.kind != entry.kind || !this.displayName.equals(entry.displayName) || this.publishing != entry.publishing) {
                    return false;
                }
            }
            return true;
        }

        public int hashCode() {
            int result = this.kind.hashCode();
            return (((result * 31) + this.displayName.hashCode()) * 31) + Boolean.hashCode(this.publishing);
        }

        public String toString() {
            return "Entry(kind=" + this.kind + ", display_name=" + this.displayName + ", publishing=" + this.publishing + ")";
        }
    }

    public enum EntryKind {
        INPUT,
        OUTPUT,
    }

    /**
     * resolveHandle builds this only after the stored kind is checked to be non-null; hashCode
     * dereferences all three fields directly.
     */
    public static final class HandleTarget {
        public final String handle;
        public final Uri uri;
        public final String kind;

        public HandleTarget(String handle, Uri uri, String kind) {
            this.handle = handle;
            this.uri = uri;
            this.kind = kind;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof HandleTarget)) return false;
            HandleTarget t = (HandleTarget) obj;
            if (!Objects.equals(this.handle, t.handle)) return false;
            if (!Objects.equals(this.uri, t.uri)) return false;
            return Objects.equals(this.kind, t.kind);
        }

        public int hashCode() {
            int result = this.handle.hashCode();
            result = result * 31 + this.uri.hashCode();
            result = result * 31 + this.kind.hashCode();
            return result;
        }

        public String toString() {
            return "HandleTarget(handle=" + this.handle + ", uri=" + this.uri + ", kind=" + this.kind + ")";
        }
    }

    public GalnerioSandboxStaging(Context context, String namespace) throws StagingError, IOException, NoSuchAlgorithmException {
        super();
        this.appContext = context.getApplicationContext();
        File cacheDir = this.appContext.getCacheDir();
        this.stagingRoot = new File(cacheDir, "galnerio-sandbox-staging");
        // Hashing keeps the directory name to hex digits whatever characters the namespace
        // contains.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(namespace.getBytes(StandardCharsets.UTF_8));
        StringBuilder digestHex = new StringBuilder();
        for (byte digestByte : digest) {
            // %02x on a byte prints its unsigned value in two digits, so the 32-byte digest
            // becomes 64 hex characters.
            digestHex.append(String.format("%02x", digestByte));
        }
        // The hex string is always 64 characters, so this always keeps the first 24.
        String namespaceHash = digestHex.substring(0, Math.min(24, digestHex.length()));
        // A UUID without dashes is 32 lowercase hex digits; 12 are kept, giving a 41-character
        // name such as run_<24 hex>_<12 hex>.
        String uuidDigits = UUID.randomUUID().toString().replace("-", "");
        String uuidSuffix = uuidDigits.substring(0, Math.min(12, uuidDigits.length()));
        String runName = "run_" + namespaceHash + "_" + uuidSuffix;
        this.runDir = new File(this.stagingRoot, runName);
        if (!this.stagingRoot.exists() && !this.stagingRoot.mkdirs()) {
            throw new StagingError("SANDBOX_STAGING_UNAVAILABLE");
        }
        // Remove run directories left behind for more than a day.
        long oneDayMs = 24L * 60L * 60L * 1000L;
        long now = System.currentTimeMillis();
        File[] children = this.stagingRoot.listFiles();
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                if (runNamePattern.matches(name)) {
                    long lastMod = child.lastModified();
                    // lastModified() returns 0 when the time is unknown or cannot be read; such
                    // entries are skipped rather than treated as stale. Otherwise anything
                    // modified more than 86,400,000 ms before now is deleted.
                    if (1L <= lastMod) {
                        if (lastMod < now - oneDayMs) {
                            GalnerioSandboxStagingPolicy.deleteRecursively(child);
                        }
                    }
                }
            }
        }
        // mkdir fails if the directory already exists, so a name collision throws instead of two
        // instances sharing one directory.
        if (!this.runDir.mkdir()) {
            throw new StagingError("SANDBOX_STAGING_UNAVAILABLE");
        }
        GalnerioSandboxStagingPolicy.totalSize(this.runDir);
        long available;
        try {
            String statPath = this.runDir.getAbsolutePath();
            // StatFs measures free space on the filesystem holding the run directory; any failure
            // falls back to 1.125 GiB, which after the 128 MiB reserve gives exactly the 1 GiB
            // cap.
            StatFs stat = new StatFs(statPath);
            available = stat.getAvailableBytes();
        } catch (Throwable exception) {
            available = 0x48000000L;
        }
        long reserve = 0x8000000L;
        // Example: 200 MiB free gives a quota of 72 MiB; 100 MiB free floors to 0 and the
        // constructor fails.
        long floored = Math.max(available - reserve, 0L);
        long cap = 0x40000000L;
        this.quotaBytes = Math.min(floored, cap);
        if (this.quotaBytes <= 0L) {
            // The half-built instance is never returned and cannot be closed, so its directory is
            // removed here before throwing.
            GalnerioSandboxStagingPolicy.deleteRecursively(this.runDir);
            throw new StagingError("SANDBOX_STAGING_SPACE_UNAVAILABLE");
        }
    }

    @Override
    public final void close() {
        // A second close() returns under the lock without deleting anything. The file deletion
        // below runs outside the lock.
        synchronized (this.lock) {
            if (!this.closed) {
                this.closed = true;
                this.entries.clear();
            } else {
                return;
            }
        }
        GalnerioSandboxStagingPolicy.deleteRecursively(this.runDir);
        // The shared root is removed only when no other run directory is left in it; a null
        // listing leaves it in place, and the delete result is not checked.
        File[] remaining = this.stagingRoot.listFiles();
        if (remaining != null) {
            if (remaining.length == 0) {
                this.stagingRoot.delete();
            }
        }
    }

    /**
     * Reads closed without taking lock.
     */
    public final void ensureOpen() throws StagingError {
        if (this.closed) {
            throw new StagingError("SANDBOX_STAGING_CLOSED");
        }
    }

    /**
     * Walks the whole run directory on each call, so the result reflects what is on disk now, not
     * the entries map. Usage above the quota clamps to 0 rather than going negative.
     */
    public final long remainingBytes() throws StagingError {
        long used = GalnerioSandboxStagingPolicy.totalSize(this.runDir);
        long quota = this.quotaBytes;
        long remaining = quota - used;
        if (remaining < 0L) {
            return 0L;
        }
        return remaining;
    }

    /**
     * Counts direct children of the run directory, files and folders alike. Example: with 60
     * present, adding 4 passes (64) and adding 5 throws (65 > 64).
     */
    public final void checkEntryLimit(int additional) throws StagingError {
        File[] files = this.runDir.listFiles();
        int current = files != null ? files.length : 0;
        if (current + additional > 64) {
            throw new StagingError("SANDBOX_STAGING_ENTRY_LIMIT_EXCEEDED");
        }
    }

    /**
     * Returns display name, MIME type and size, each of which may be null. Query and type lookups
     * swallow every failure, and a negative size is reported as null.
     */
    public final Triple<String, String, Long> queryDocumentInfo(Uri documentUri) {
        String displayName = null;
        Long sizeBytes = null;
        // A null cursor is allowed by try-with-resources; a non-null cursor is always closed.
        try (Cursor cursor = this.appContext.getContentResolver().query(documentUri, new String[] {"_display_name", "_size"}, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("_display_name");
                    int sizeIndex = cursor.getColumnIndex("_size");
                    displayName = nameIndex != -1 && !cursor.isNull(nameIndex) ? cursor.getString(nameIndex) : null;
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                        long raw = cursor.getLong(sizeIndex);
                        sizeBytes = raw >= 0L ? Long.valueOf(raw) : (Long) null;
                    } else {
                        sizeBytes = null;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        String mimeType;
        try {
            mimeType = this.appContext.getContentResolver().getType(documentUri);
        } catch (Throwable exception) {
            mimeType = null;
        }
        return new Triple<>(displayName, mimeType, sizeBytes);
    }

    /**
     * The checks run in a fixed order, so the order decides which error code a bad handle gets; a
     * spool-stored handle, for example, is rejected before its persistence is checked. Access bit
     * 1 asks for read permission and bit 2 for write, matching the Intent URI grant flags.
     */
    public final HandleTarget resolveHandle(String handle, boolean permitWrite) throws StagingError {
        try {
            Context context = this.appContext;
            if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
                throw new StagingError("SANDBOX_STAGING_URI_HANDLE_INVALID");
            }
            if (!GalnerioRuntimeHandleStore.hasHandle(context, handle)) {
                throw new StagingError("SANDBOX_STAGING_URI_HANDLE_UNKNOWN");
            }
            if (GalnerioRuntimeHandleStore.getStorage(context, handle).equals("encrypted_share_spool")) {
                throw new StagingError("SANDBOX_STAGING_SAF_HANDLE_REQUIRED");
            }
            if (!GalnerioRuntimeHandleStore.isPersisted(context, handle)) {
                throw new StagingError("SANDBOX_STAGING_URI_HANDLE_NOT_PERSISTED");
            }
            if (permitWrite && !GalnerioRuntimeHandleStore.canWrite(context, handle)) {
                throw new StagingError("SANDBOX_STAGING_DESTINATION_NOT_WRITABLE");
            }
            Uri handleUri = GalnerioRuntimeHandleStore.resolveUri(context, handle);
            if (!Objects.equals(handleUri.getScheme(), "content")) {
                throw new StagingError("SANDBOX_STAGING_SAF_HANDLE_REQUIRED");
            }
            int access = 1;
            if (permitWrite) {
                access |= 2;
            }
            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();
            // checkUriPermission returns 0 (PERMISSION_GRANTED) only when this process still holds
            // the requested grant; any other value means the grant was lost.
            if (context.checkUriPermission(handleUri, pid, uid, access) != 0) {
                throw new StagingError(permitWrite ? "SANDBOX_STAGING_DESTINATION_PERMISSION_LOST" : "SANDBOX_STAGING_SOURCE_PERMISSION_LOST");
            }
            String handleKind = GalnerioRuntimeHandleStore.getKind(context, handle);
            if (handleKind != null) {
                return new HandleTarget(handle, handleUri, handleKind);
            }
            throw new StagingError("SANDBOX_STAGING_URI_HANDLE_UNKNOWN");
        } catch (StagingError staging) {
            throw staging;
        } catch (Throwable exception) {
            throw new StagingError("SANDBOX_STAGING_URI_HANDLE_INVALID");
        }
    }

    // Requires the selected document to be readable and empty.
    public final void probeAtomicTree(Uri treeUri) throws StagingError {
        // Reading one byte is enough: probed is true only when the stream opens and the first read
        // reports end of stream. Because the document is empty, truncating it on a failed publish
        // restores its earlier state.
        boolean probed = false;
        try (InputStream probeStream = this.appContext.getContentResolver().openInputStream(treeUri)) {
            if (probeStream != null) {
                int byteRead = probeStream.read();
                probed = byteRead < 0;
            }
        } catch (Throwable ignored) {
            probed = false;
        }
        if (!probed) {
            throw new StagingError("SANDBOX_STAGING_ATOMIC_TREE_REQUIRED");
        }
    }

    /**
     * The "rwt" mode truncates the document before writing. The descriptor is handed to
     * AutoCloseOutputStream, which closes it. The copy is capped at the expected size, flushed and
     * synced, then checked twice: against the digest of the bytes written, and against a fresh
     * read through verifyUri.
     */
    public final void copyToDocument(File source, FileMetadata expectedMetadata, Uri documentUri) throws StagingError {
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = this.appContext.getContentResolver().openFileDescriptor(documentUri, "rwt");
        } catch (Throwable ignored) {
        }
        if (descriptor == null) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_UNWRITABLE");
        }
        FileMetadata verified;
        try (ParcelFileDescriptor.AutoCloseOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
             FileInputStream input = new FileInputStream(source)) {
            verified = GalnerioSandboxStagingPolicy.copyWithDigest(input, output, expectedMetadata.sizeBytes, "SANDBOX_STAGING_FILE_TOO_LARGE");
            output.flush();
            // Syncing before the descriptor closes pushes the bytes to storage before the re-read
            // in verifyUri.
            descriptor.getFileDescriptor().sync();
        } catch (StagingError staging) {
            throw staging;
        } catch (Throwable exception) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_WRITE_FAILED");
        }
        if (!verified.equals(expectedMetadata)) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_VERIFY_FAILED");
        }
        verifyUri(documentUri, expectedMetadata);
    }

    // Reopening in "rwt" mode truncates the document.
    public final void truncateDocument(Uri documentUri) throws StagingError, IOException {
        // Open failures propagate as exceptions, while a null descriptor becomes ROLLBACK_FAILED;
        // the sync runs before try-with-resources closes the descriptor.
        ParcelFileDescriptor descriptor = this.appContext.getContentResolver().openFileDescriptor(documentUri, "rwt");
        if (descriptor != null) {
            try (ParcelFileDescriptor opened = descriptor) {
                opened.getFileDescriptor().sync();
            }
        } else {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_ROLLBACK_FAILED");
        }
    }

    /**
     * Hashes the document as the provider now returns it, with the expected size passed as the
     * limit. It returns the observed metadata only when it equals the expected metadata exactly.
     */
    public final FileMetadata verifyUri(Uri documentUri, FileMetadata expectedMetadata) throws StagingError {
        FileMetadata observed;
        try (InputStream input = this.appContext.getContentResolver().openInputStream(documentUri)) {
            if (input == null) {
                throw new StagingError("SANDBOX_STAGING_DESTINATION_VERIFY_FAILED");
            }
            // Only the digest and size are needed, so the copied bytes are discarded.
            observed = GalnerioSandboxStagingPolicy.copyWithDigest(input, new OutputStream() {
                @Override
                public void write(int byteValue) {}

                @Override
                public void write(byte[] bytes, int off, int len) {}
            }, expectedMetadata.sizeBytes, "SANDBOX_STAGING_FILE_TOO_LARGE");
        } catch (StagingError staging) {
            throw staging;
        } catch (Throwable ignored) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_VERIFY_FAILED");
        }
        if (!observed.equals(expectedMetadata)) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_VERIFY_FAILED");
        }
        return observed;
    }

    /**
     * The parent is the root document of the granted tree. The steps are: create a temporary
     * document, copy and verify it, rename it, verify it again under the returned URI, register a
     * new handle, then build the result. Every failure after creation deletes whatever document
     * exists and rethrows, and errors other than StagingError become PUBLISH_FAILED.
     */
    public final JSONObject publishViaTempDocument(File source, FileMetadata metadata, HandleTarget target, String destinationFileName, String normalizedMime) throws StagingError {
        Uri tree = target.uri;
        ContentResolver resolver = this.appContext.getContentResolver();
        Uri parent;
        try {
            String parentId = DocumentsContract.getTreeDocumentId(tree);
            parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId);
        } catch (Throwable exception) {
            throw new StagingError("SANDBOX_STAGING_TREE_INVALID");
        }
        String uuidDigits = UUID.randomUUID().toString().replace("-", "");
        // The temporary name is "galnerio-" plus 16 hex digits plus ".part". It gets the final MIME
        // type, so the rename only changes the name.
        String tempName = "galnerio-" + uuidDigits.substring(0, Math.min(16, uuidDigits.length())) + ".part";
        Uri tempDocument;
        try {
            tempDocument = DocumentsContract.createDocument(resolver, parent, normalizedMime, tempName);
        } catch (Throwable exception) {
            tempDocument = null;
        }
        if (tempDocument == null) {
            throw new StagingError("SANDBOX_STAGING_DESTINATION_CREATE_FAILED");
        }
        Uri finalDocument = null;
        try {
            copyToDocument(source, metadata, tempDocument);
            Uri renamedTemp;
            try {
                renamedTemp = DocumentsContract.renameDocument(resolver, tempDocument, destinationFileName);
            } catch (Throwable exception) {
                renamedTemp = null;
            }
            // A provider that cannot rename returns null or throws; both cases end as
            // ATOMIC_PUBLISH_UNSUPPORTED, and the temporary document is deleted.
            if (renamedTemp == null) {
                throw new StagingError("SANDBOX_STAGING_ATOMIC_PUBLISH_UNSUPPORTED");
            }
            // Assigned only after a successful rename, so cleanup deletes the renamed URI when
            // there is one and the temporary URI otherwise.
            finalDocument = renamedTemp;
            FileMetadata verifiedMetadata = verifyUri(finalDocument, metadata);
            String handle;
            try {
                // A handle failure is a StagingError thrown inside the outer try, so the renamed
                // document is still deleted.
                handle = GalnerioRuntimeHandleStore.createHandle(this.appContext, finalDocument, "file", true, true);
            } catch (Throwable exception) {
                throw new StagingError("SANDBOX_STAGING_DESTINATION_HANDLE_FAILED");
            }
            // Reads the name back from the provider, since the rename may return a different name;
            // the requested name is used only when the query returns none.
            String renamedDisplayName = queryDocumentInfo(finalDocument).getFirst();
            return buildResultJson(
                handle,
                renamedDisplayName != null ? renamedDisplayName : destinationFileName,
                normalizedMime,
                verifiedMetadata,
                "selected_dir",
                "temporary_document_rename"
            );
        } catch (StagingError staging) {
            // Deletion errors are ignored so the caller sees the original error code.
            try {
                Uri cleanup = finalDocument;
                if (cleanup == null) {
                    cleanup = tempDocument;
                }
                DocumentsContract.deleteDocument(resolver, cleanup);
            } catch (Throwable ignored) {
            }
            throw staging;
        } catch (Throwable exception) {
            try {
                Uri cleanup = finalDocument;
                if (cleanup == null) {
                    cleanup = tempDocument;
                }
                DocumentsContract.deleteDocument(resolver, cleanup);
            } catch (Throwable ignored) {
            }
            throw new StagingError("SANDBOX_STAGING_PUBLISH_FAILED");
        }
    }

    /**
     * Writes straight into a single selected document. probed becomes true only after the
     * emptiness probe passes, so a document that was not empty is never truncated. On success the
     * result reuses the target's handle and the input metadata, which copyToDocument has already
     * verified against the destination.
     */
    public final JSONObject publishToFile(File source, FileMetadata metadata, HandleTarget target, String normalizedMime) throws StagingError {
        Uri destination = target.uri;
        boolean probed = false;
        try {
            probeAtomicTree(destination);
            probed = true;
            copyToDocument(source, metadata, destination);
            String destinationHandle = target.handle;
            String renamedDisplayName = queryDocumentInfo(destination).getFirst();
            // "output.bin" is used only when the provider reports no display name.
            String resolvedDisplayName = renamedDisplayName != null ? renamedDisplayName : "output.bin";
            return buildResultJson(destinationHandle, resolvedDisplayName, normalizedMime, metadata, "selected_file", "provider_close");
        } catch (StagingError staging) {
            // After a failed write the document is truncated back to empty; if that rollback
            // fails, ROLLBACK_FAILED replaces the original error.
            if (probed) {
                boolean rollbackFailed = false;
                try {
                    truncateDocument(destination);
                } catch (Throwable exception) {
                    rollbackFailed = true;
                }
                if (rollbackFailed) {
                    throw new StagingError("SANDBOX_STAGING_DESTINATION_ROLLBACK_FAILED");
                }
            }
            throw staging;
        } catch (Throwable exception) {
            if (probed) {
                boolean rollbackFailed = false;
                try {
                    truncateDocument(destination);
                } catch (Throwable rollbackException) {
                    rollbackFailed = true;
                }
                if (rollbackFailed) {
                    throw new StagingError("SANDBOX_STAGING_DESTINATION_ROLLBACK_FAILED");
                }
            }
            throw new StagingError("SANDBOX_STAGING_PUBLISH_FAILED");
        }
    }

    /**
     * Builds "<namespace>_<16 hex>_<display name>" and trims the display name so the total stays
     * at 112 characters or less while the prefix is under 112. Example: namespace "job" gives a
     * 21-character prefix, so a 200-character name is cut to 91, for 112 in total. A longer prefix
     * clamps the limit to 1. An empty display name leaves only the prefix. validateFileName's
     * StagingError propagates.
     */
    public static String buildUniqueName(String namespace, String displayName) throws StagingError {
        String uuidDigits = UUID.randomUUID().toString().replace("-", "");
        String randomPart = uuidDigits.substring(0, Math.min(16, uuidDigits.length()));
        String prefix = namespace + "_" + randomPart + "_";
        int suffixLimit = 112 - prefix.length();
        if (suffixLimit < 1) {
            suffixLimit = 1;
        }
        String safeDisplayName = displayName.substring(0, Math.min(suffixLimit, displayName.length()));
        return GalnerioSandboxStagingPolicy.validateFileName(prefix.concat(safeDisplayName));
    }

    /**
     * persisted, can_read and can_write are always true; atomic_visibility is true only for
     * "temporary_document_rename". The display name is passed through sanitizeFileName, while size
     * and hash come from the metadata.
     */
    public static JSONObject buildResultJson(String uriHandle, String displayName, String mimeType, FileMetadata metadata, String destination, String writeMode) throws JSONException {
        JSONObject object = new JSONObject().put("uri_handle", uriHandle).put("kind", "file");
        JSONObject json = object.put("display_name", GalnerioSandboxStagingPolicy.sanitizeFileName(displayName))
            .put("mime_type", mimeType)
            .put("size_bytes", metadata.sizeBytes)
            .put("sha256", metadata.sha256)
            .put("destination", destination)
            .put("persisted", true)
            .put("can_read", true)
            .put("can_write", true)
            .put("commit_strategy", writeMode)
            .put("atomic_visibility", writeMode.equals("temporary_document_rename"));
        return json;
    }
}
