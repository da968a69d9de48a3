/*
 * Spools shared content into an app-private, no-backup directory as AES-GCM encrypted files named
 * by handle, and later reads, measures and deletes them. writeEncryptedCopy streams a content URI
 * through a cipher into a .tmp file, renames it to .enc, syncs the directory, and then marks the
 * ledger record ready under MigrationTracker.LOCK. migrateLegacy asks MigrationTracker whether an
 * existing copy can be reused, must be cleaned up first, or must be written fresh. The key lives
 * in the Android keystore under one alias, and both its creation and its deletion hold the shared
 * lock. Cleanup helpers remove temp files, unprotected orphans, or everything including the key.
 */
package share;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;

import org.json.JSONException;

public abstract class ShareFileSpool {

    /**
     * Eight-byte header written at the start of every spooled file. openDecryptedStream compares
     * it byte for byte, so changing it makes every existing file unreadable.
     */
    public static final byte[] magic = {
            (byte) 'I', (byte) 'A', (byte) 'N', (byte) 'D',
            (byte) 'S', (byte) 'H', (byte) 'R', (byte) 'F',
    };

    /**
     * Plaintext cap of 64 × 1024 × 1024 = 67,108,864 bytes. It is enforced both while writing and
     * while measuring.
     */
    private static final long maximum_bytes = 64L * 1024L * 1024L;

    /**
     * Monitor held by getOrCreateKey and by the key deletion in purgeAll. Lookup-then-generate and
     * delete-then-verify each run as one step, so two threads cannot both see no key and generate
     * rival keys.
     */
    public static final Object lock = new Object();

    /**
     * Copies source into the encrypted spool for handle and returns the plaintext size. Neither
     * target file may exist yet. The ledger record must exist, use private_spool storage, be
     * preparing or ready, and belong to an active share, and no reconciliation may be running.
     * Checks after the rename throw without removing the committed .enc file; migrateLegacy's
     * rollback handles that case.
     */
    public static SpooledFile writeEncryptedCopy(
            Context context,
            Uri source,
            String operation_id,
            String handle,
            ShareCancellation cancellation
    ) throws
            IOException,
            ErrnoException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            NoSuchPaddingException,
            JSONException {
        File root = new File(context.getNoBackupFilesDir(), "galnerio_share_files");
        if (
                !root.exists()
                        && !root.mkdirs()
        ) {
            throw new IllegalStateException("SHARE_FILE_SPOOL_DIR_FAILED");
        }

        // Refusing an existing .tmp or .enc means a handle is written at most once here. A .tmp
        // left by an earlier failed run must be removed, for example by removeTempFiles, before a
        // retry can succeed.
        File temporary = tempFile(context, handle);
        File committed = encryptedFile(context, handle);
        if (
                temporary.exists()
                        || committed.exists()
        ) {
            throw new IllegalStateException("SHARE_FILE_SPOOL_TARGET_EXISTS");
        }

        long total = 0L;

        // Cancellation is checked before the provider is contacted. Passing the cancellation
        // signal into openFileDescriptor lets a slow open be aborted too.
        cancellation.throwIfCancelled();
        ContentResolver resolver = context.getContentResolver();
        cancellation.throwIfCancelled();
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(
                source,
                "r",
                cancellation.signal
        );
        if (descriptor == null) {
            throw new IllegalArgumentException("SHARE_FILE_OPEN_FAILED");
        }

        ParcelFileDescriptor.AutoCloseInputStream input;
        // If wrapping fails, the raw descriptor is closed directly. Any close error is attached as
        // suppressed, so the wrapping failure is the one that propagates.
        try {
            input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        } catch (Exception exception) {
            try {
                descriptor.close();
            } catch (Throwable close_failure) {
                exception.addSuppressed(close_failure);
            }
            throw exception;
        }

        // active is the single slot through which a concurrent cancellation can close the source
        // stream. close_failure keeps the first close error seen by either side.
        final AtomicReference active = cancellation.closeable;
        final AtomicReference close_failure = cancellation.failure;
        // Register the open stream so that a concurrent cancellation can close it.
        do {
            // The compare-and-set from null claims the slot. If another closeable already holds
            // it, the loop condition fails and control falls through to the close and
            // ALREADY_REGISTERED error below.
            if (active.compareAndSet(null, input)) {
                // A cancellation that arrived before registration could not have seen this stream.
                // So after registering, the code rechecks, withdraws the stream and closes it
                // itself. The inner loop retries only while the slot still holds input; if the
                // canceller has taken it, the canceller does the closing.
                if (cancellation.cancelled.get()) {
                    do {
                        if (active.compareAndSet(input, null)) {
                            try {
                                input.close();
                            } catch (Throwable failure) {
                                close_failure.compareAndSet(null, failure);
                            }
                            break;
                        }
                    } while (active.get() == input);
                    // The message separates a deadline from a plain cancel. The cause is the first
                    // recorded close failure, which may be null.
                    throw new IllegalStateException(
                            cancellation.deadlineExceeded.get()
                                    ? "SHARE_PREPARATION_DEADLINE_EXCEEDED"
                                    : "SHARE_PREPARATION_CANCELLED",
                            (Throwable) close_failure.get()
                    );
                }

                try {
                    // The try-with-resources closes the source stream however copying ends. The
                    // outer finally then releases the slot, but only if it still holds this
                    // stream.
                    try (
                            ParcelFileDescriptor.AutoCloseInputStream source_stream = input
                    ) {
                        // A fresh cipher is made for each file. No parameters are supplied, so the
                        // cipher generates its own IV, which is read back below to be stored in
                        // the header.
                        final Cipher cipher = Cipher.getInstance(
                                "AES/GCM/NoPadding"
                        );
                        cipher.init(
                                Cipher.ENCRYPT_MODE,
                                getOrCreateKey()
                        );

                        try (
                                FileOutputStream raw_output = new FileOutputStream(
                                        temporary
                                )
                        ) {
                            // Header layout: magic, a version byte of 1, one byte for the IV
                            // length, then the IV. write(int) emits only the low byte. With a
                            // 12-byte IV, the header is 8 + 1 + 1 + 12 = 22 bytes.
                            raw_output.write(magic);
                            raw_output.write(1);
                            final byte[] iv = cipher.getIV();
                            try {
                                raw_output.write(iv.length);
                                raw_output.write(iv);
                            } finally {
                                // Clears the local IV array once it has been written, even if the
                                // write failed.
                                Arrays.fill(iv, (byte) 0);
                            }

                            // Plaintext written here is encrypted on the way to raw_output.
                            // Closing the CipherOutputStream finishes the GCM operation and
                            // appends the 16-byte authentication tag.
                            try (
                                    CipherOutputStream output = new CipherOutputStream(
                                            new FlushOnCloseStream(raw_output),
                                            cipher
                                    )
                            ) {
                                final byte[] buffer = new byte[32768];
                                try {
                                    while (true) {
                                        // Checking before every read means a cancellation stops
                                        // the copy within one 32 KiB chunk.
                                        cancellation.throwIfCancelled();
                                        final int read = source_stream.read(buffer);
                                        if (read < 0) {
                                            break;
                                        }

                                        if (read == 0) {
                                            continue;
                                        }

                                        // The limit is checked before the chunk is written. A
                                        // source of exactly 67,108,864 bytes passes, while one
                                        // more byte throws SHARE_FILE_TOO_LARGE and leaves the
                                        // partial .tmp behind.
                                        total += read;
                                        if (total > maximum_bytes) {
                                            throw new IllegalArgumentException(
                                                    "SHARE_FILE_TOO_LARGE"
                                            );
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                } finally {
                                    // Wipes the plaintext buffer on every exit path, including
                                    // cancellation and the size error.
                                    Arrays.fill(buffer, (byte) 0);
                                }
                                // The cipher stream is closed explicitly so the final block and
                                // tag are emitted before the descriptor is synced. The sync makes
                                // the ciphertext durable before the rename publishes it as .enc.
                                output.close();
                                raw_output.getFD().sync();
                            }
                        }
                    }
                } finally {
                    active.compareAndSet(input, null);
                }

                // This is the last cancellation point. After the rename the file is committed and
                // the remaining steps run to completion or throw.
                cancellation.throwIfCancelled();
                // Both names are in the same directory, so the rename swaps .tmp for .enc in one
                // step. Syncing the directory afterwards persists that entry change.
                if (!temporary.renameTo(committed)) {
                    throw new IllegalStateException("SHARE_FILE_SPOOL_COMMIT_FAILED");
                }
                syncFile(root);

                GalnerioRuntimeHandleStore.markShareSpool(context, handle, operation_id);
                // Rejects a total outside 0 to maximum_bytes before it is recorded in the ledger.
                if (0L > total || total > maximum_bytes) {
                    throw new IllegalArgumentException("SHARE_RESOURCE_SPOOL_SIZE_INVALID");
                }
                // The record is validated and persisted while holding the ledger lock, so no other
                // holder of that lock can change the record between the check and the write.
                synchronized (MigrationTracker.LOCK) {
                    ResourceRecord record = MigrationTracker.loadResource(context, handle);
                    if (record == null) {
                        throw new IllegalStateException("SHARE_RESOURCE_UNKNOWN");
                    }
                    if (MigrationTracker.reconciling) {
                        throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
                    }
                    if (!MigrationTracker.ACTIVE_SHARES.contains(record.shareId)) {
                        throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
                    }
                    if (!Objects.equals(record.storage, "private_spool")) {
                        throw new IllegalStateException("SHARE_RESOURCE_STORAGE_INVALID");
                    }
                    // Only the preparing and ready states are accepted. Any other state, or a null
                    // state, throws SHARE_RESOURCE_STATE_INVALID.
                    if (!ArraysKt.toSet(new String[]{"preparing", "ready"}).contains(record.state)) {
                        throw new IllegalStateException("SHARE_RESOURCE_STATE_INVALID");
                    }
                    // Persists a copy of the record marked ready, carrying the measured byte count
                    // and the current wall-clock time. A false return from persistResource becomes
                    // LEDGER_WRITE_FAILED.
                    if (!MigrationTracker.persistResource(
                            context,
                            ResourceRecord.copy(
                                    record,
                                    "ready",
                                    total,
                                    System.currentTimeMillis(),
                                    0,
                                    null,
                                    1463
                            )
                    )) {
                        throw new IllegalStateException("SHARE_RESOURCE_LEDGER_WRITE_FAILED");
                    }
                }

                return new SpooledFile(total, handle);
            }
        } while (active.get() == null);

        // Reached only when another closeable already occupied the slot. The stream was never
        // handed to a try-with-resources block, so it is closed here, and any close error is
        // recorded rather than thrown.
        try {
            input.close();
        } catch (Throwable failure) {
            close_failure.compareAndSet(null, failure);
        }
        throw new IllegalStateException(
                "SHARE_ACTIVE_RESOURCE_ALREADY_REGISTERED"
        );
    }

    /**
     * Brings a legacy share resource into the encrypted spool using the state from
     * prepareLegacyMigration. reusable: the stored copy is verified by decrypted size and kept.
     * recoverable: the earlier attempt is released, cleaned up and re-prepared. new: a fresh copy
     * is written. Any state other than new at the final check throws STATE_INVALID.
     */
    public static void migrateLegacy(
            Context context,
            Uri source,
            String operation_id,
            String handle,
            String source_fingerprint,
            ShareCancellation cancellation
    ) throws
            IOException,
            ErrnoException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            NoSuchPaddingException,
            JSONException {
        if (
                !"content".equals(source.getScheme())
        ) {
            throw new IllegalArgumentException(
                    "SHARE_LEGACY_SOURCE_URI_INVALID"
            );
        }

        MigrationPreparation prepared = MigrationTracker.prepareLegacyMigration(
                context,
                operation_id,
                handle,
                source_fingerprint
        );
        if (prepared.state.equals("reusable")) {
            // Decrypts and counts the whole stored file. A reusable copy must have exactly the
            // size recorded in the ledger; for example, recorded 1000 against measured 999 fails.
            if (measurePlaintextSize(
                    context,
                    handle
            ) != prepared.recordedSizeBytes) {
                throw new IllegalStateException(
                        "SHARE_LEGACY_MIGRATION_TARGET_SIZE_MISMATCH"
                );
            }
            return;
        }
        if (prepared.state.equals("recoverable")) {
            MigrationTracker.requireActiveOperation(operation_id);
            if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
                throw new IllegalArgumentException(
                        "SHARE_LEGACY_MIGRATION_HANDLE_INVALID"
                );
            }
            // At most one of these is set inside the lock. A missing record yields a completed
            // cleanup with no errors. A release failure yields an incomplete cleanup. Otherwise,
            // pending holds a cleanup_pending copy to be cleaned outside the lock.
            CleanupResult cleanup = null;
            ResourceRecord pending = null;
            synchronized (MigrationTracker.LOCK) {
                ResourceRecord record = MigrationTracker.loadResource(context, handle);
                if (record == null) {
                    cleanup = new CleanupResult(true, Collections.emptyList());
                } else {
                    // Ownership requires both the same share id and the same source fingerprint. A
                    // mismatch in either is treated as the same conflict.
                    if (!Objects.equals(record.shareId, operation_id)) {
                        throw new IllegalStateException(
                                "SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT"
                        );
                    }
                    if (!Objects.equals(record.sourceFingerprint, source_fingerprint)) {
                        throw new IllegalStateException(
                                "SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT"
                        );
                    }
                    if (!record.state.equals("preparing")) {
                        throw new IllegalStateException(
                                "SHARE_LEGACY_MIGRATION_STATE_INVALID"
                        );
                    }
                    // A handle already in the runtime store that is not this operation's encrypted
                    // share belongs to something else and must not be cleaned.
                    if (GalnerioRuntimeHandleStore.hasHandle(context, handle)
                            && !GalnerioRuntimeHandleStore.isEncryptedShare(context, handle, operation_id)) {
                        throw new IllegalStateException(
                                "SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT"
                        );
                    }
                    // persistReleased returns an error string on failure and null on success.
                    String cleanup_error = MigrationTracker.persistReleased(
                            context,
                            Collections.singletonList(record)
                    );
                    if (cleanup_error != null) {
                        cleanup = new CleanupResult(false, Collections.singletonList(cleanup_error));
                    } else {
                        // Zero size and zero time mark the copy as holding no usable content while
                        // it awaits cleanup.
                        pending = ResourceRecord.copy(
                                record,
                                "cleanup_pending",
                                0L,
                                0L,
                                0,
                                null,
                                4087
                        );
                    }
                }
            }
            // The cleanup itself runs outside the ledger lock.
            if (cleanup == null) {
                cleanup = MigrationTracker.cleanupResources(
                        context,
                        Collections.singletonList(pending)
                );
            }
            // An incomplete cleanup stops the migration with a retryable error, before any new
            // write is attempted.
            if (
                    !cleanup.complete
            ) {
                throw new IllegalStateException(
                        "SHARE_LEGACY_MIGRATION_RECOVERY_RETRYABLE"
                );
            }
            // Re-preparing after a successful cleanup should yield new. Any other result falls
            // through to STATE_INVALID below.
            prepared = MigrationTracker.prepareLegacyMigration(
                    context,
                    operation_id,
                    handle,
                    source_fingerprint
            );
        }
        if (!prepared.state.equals("new")) {
            throw new IllegalStateException(
                    "SHARE_LEGACY_MIGRATION_STATE_INVALID"
            );
        }
        // On any failure, handle cleanup starts. An incomplete rollback wraps the original failure
        // in a retryable error. A complete rollback rethrows the original, whose checked types the
        // method already declares.
        try {
            writeEncryptedCopy(
                    context,
                    source,
                    operation_id,
                    handle,
                    cancellation
            );
        } catch (Exception exception) {
            CleanupResult rollback =
                    MigrationTracker.beginHandleCleanup(
                            context,
                            handle
                    );
            if (
                    !rollback.complete
            ) {
                throw new IllegalStateException(
                        "SHARE_LEGACY_MIGRATION_ROLLBACK_RETRYABLE",
                        exception
                );
            }
            throw exception;
        }
    }

    /**
     * Examples: flags 2 gives 2, and flags 6 also gives 2 since only the low bits count. Flags 0
     * with writable gives 3, and flags 0 without it gives 1.
     */
    public static final int accessMode(int flags, boolean writable) {
        // An explicit mode in the low two bits wins; otherwise bit 0 is set, plus bit 1 when requested.
        final int mode = flags & 3;
        if (mode != 0) {
            return mode;
        }
        return (writable ? 2 : 0) | 1;
    }

    /**
     * Opens the path read-only and fsyncs it. Callers use it on the spool directory so that
     * renames and deletions survive a crash. The descriptor is closed even when fsync throws, and
     * OS errors surface as ErrnoException.
     */
    public static void syncFile(File path) throws ErrnoException {
        final FileDescriptor descriptor = Os.open(
                path.getAbsolutePath(),
                OsConstants.O_RDONLY,
                0
        );
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Checks the handle and its recorded storage kind, parses the header, and returns a stream
     * positioned at the ciphertext. The caller owns the returned stream and must close it. If any
     * step before the return fails, the file stream is closed here and the exception rethrown.
     */
    public static CipherInputStream openDecryptedStream(
            Context context,
            String handle
    ) throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            NoSuchPaddingException {
        if (
                !GalnerioRuntimeHandleStore.isValidHandle(handle)
        ) {
            throw new IllegalArgumentException("SHARE_FILE_HANDLE_INVALID");
        }
        final String stored = GalnerioRuntimeHandleStore.getStorage(context, handle);
        if (!stored.equals("encrypted_share_spool")) {
            throw new IllegalArgumentException("SHARE_FILE_HANDLE_STORAGE_INVALID");
        }

        final DataInputStream input = new DataInputStream(
                new FileInputStream(encryptedFile(context, handle))
        );
        try {
            final byte[] header = new byte[magic.length];
            // A file shorter than the header makes readFully throw EOFException before any magic
            // comparison is made.
            input.readFully(header);
            if (!Arrays.equals(header, magic)) {
                throw new IllegalArgumentException("SHARE_FILE_ENVELOPE_INVALID");
            }
            if (input.readUnsignedByte() != 1) {
                throw new IllegalArgumentException(
                        "SHARE_FILE_ENVELOPE_VERSION_UNSUPPORTED"
                );
            }
            final int iv_length = input.readUnsignedByte();
            // Only a 12-byte IV is accepted, which matches the layout that hasCompleteFile
            // assumes.
            if (iv_length != 12) {
                throw new IllegalArgumentException("SHARE_FILE_NONCE_INVALID");
            }
            final byte[] iv = new byte[iv_length];
            input.readFully(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                // A tag length of 128 bits equals the 16 tag bytes counted by hasCompleteFile's
                // minimum length.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        getOrCreateKey(),
                        new GCMParameterSpec(
                                128,
                                iv
                        )
                );
            } finally {
                Arrays.fill(iv, (byte) 0);
            }
            return new CipherInputStream(
                    input,
                    cipher
            );
        } catch (Exception exception) {
            input.close();
            throw exception;
        }
    }

    /**
     * Returns the plaintext length by decrypting the whole file and counting bytes. For a 22-byte
     * header, N ciphertext bytes and a 16-byte tag, it returns N. Reading stops with an error once
     * the count passes maximum_bytes.
     */
    public static long measurePlaintextSize(
            Context context,
            String handle
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        if (!hasCompleteFile(context, handle)) {
            throw new IllegalStateException(
                    "SHARE_RESOURCE_SPOOL_FILE_MISSING"
            );
        }
        long total = 0L;
        try (CipherInputStream input = openDecryptedStream(context, handle)) {
            final byte[] buffer = new byte[32768];
            try {
                while (true) {
                    final int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    if (total > maximum_bytes) {
                        throw new IllegalStateException(
                                "SHARE_RESOURCE_SPOOL_FILE_TOO_LARGE"
                        );
                    }
                }
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }
        return total;
    }

    public static boolean hasSpoolFiles(
            Context context,
            String handle
    ) {
        // An invalid handle returns false. Short-circuit evaluation means the path helpers, which
        // would throw on it, are never called.
        return GalnerioRuntimeHandleStore.isValidHandle(handle)
                && (
                encryptedFile(context, handle).exists()
                        || tempFile(context, handle).exists()
        );
    }

    public static boolean hasCompleteFile(Context context, String handle) {
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            return false;
        }
        final File file = encryptedFile(context, handle);
        // The minimum is 8 + 2 + 12 + 16 = 38 bytes: the header with a 12-byte IV plus a 16-byte
        // tag, which is an empty plaintext. Only the size is checked, not the contents.
        return file.isFile()
                && file.length() >= magic.length + 2L + 12L + 16L;
    }

    /**
     * Deletes both spool files for handle; a file that is already absent counts as deleted. Both
     * deletions are attempted even if the first fails. Returns false on any delete failure or
     * directory sync failure, and never throws.
     */
    public static boolean deleteResource(
            Context context,
            String handle
    ) {
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            return false;
        }
        final File encrypted = encryptedFile(context, handle);
        final File root = new File(context.getNoBackupFilesDir(), "galnerio_share_files");
        final File temporary = tempFile(context, handle);

        final boolean encrypted_deleted = !encrypted.exists() || encrypted.delete();
        final boolean temporary_deleted = !temporary.exists() || temporary.delete();
        if (!encrypted_deleted || !temporary_deleted) {
            return false;
        }
        try {
            syncFile(root);
        } catch (Throwable failure) {
            return false;
        }
        return true;
    }

    /**
     * Returns null on success or when no directory exists, and an error code otherwise. Every .tmp
     * file is attempted even after a failure, because delete() sits on the left of the && and
     * always runs.
     */
    public static String removeTempFiles(Context context) {
        final File root = new File(context.getNoBackupFilesDir(), "galnerio_share_files");
        if (!root.exists()) {
            return null;
        }

        final File[] entries = root.listFiles();
        if (entries == null) {
            return "SHARE_RESOURCE_SPOOL_DIR_READ_FAILED";
        }

        List<File> staged = new ArrayList<>();
        boolean deleted = true;
        for (final File entry : entries) {
            if (entry.isFile() && entry.getName().endsWith(".tmp")) {
                staged.add(entry);
            }
        }
        for (final File entry : staged) {
            deleted = entry.delete() && deleted;
        }
        // The directory is synced only when something was actually removed and every deletion
        // succeeded.
        if (deleted && !staged.isEmpty()) {
            try {
                syncFile(root);
            } catch (Throwable failure) {
                deleted = false;
            }
        }
        return deleted ? null : "SHARE_RESOURCE_TEMP_CLEANUP_FAILED";
    }

    /**
     * Deletes spool files whose handle is valid and not in protected_handles. Returns null or an
     * error code, and stops at the first handle that fails to delete. Files whose derived name is
     * not a valid handle are left alone.
     */
    public static String removeOrphans(
            Context context,
            Set<String> protected_handles
    ) {
        final File root = new File(context.getNoBackupFilesDir(), "galnerio_share_files");
        if (!root.exists()) {
            return null;
        }

        final File[] entries = root.listFiles();
        if (entries == null) {
            return "SHARE_RESOURCE_SPOOL_DIR_READ_FAILED";
        }

        final Set<String> orphan_candidates = new LinkedHashSet<>();
        for (final File entry : entries) {
            if (!entry.isFile()) {
                continue;
            }
            // Strip the file extension to get the handle.
            final String name = entry.getName();
            final int dot = name.lastIndexOf('.');
            // Only the last extension is stripped, so abc.enc and abc.tmp both give abc. The set
            // then deletes that handle once, removing both files together.
            final String handle = dot < 0 ? name : name.substring(0, dot);
            if (handle.isEmpty()) {
                continue;
            }
            if (GalnerioRuntimeHandleStore.isValidHandle(handle)
                    && !protected_handles.contains(handle)) {
                orphan_candidates.add(handle);
            }
        }

        for (final String handle : orphan_candidates) {
            if (!deleteResource(context, handle)) {
                return "SHARE_RESOURCE_ORPHAN_CLEANUP_FAILED";
            }
        }
        return null;
    }

    // Returns the success marker, or a failure object wrapping what was thrown.
    public static Object purgeAll(Context context) {
        // Removes orphans with nothing protected, then temp files, then checks that no .enc or
        // .tmp file remains. The key is deleted only after that check passes, so a failed purge
        // never leaves encrypted files without their key. Every Throwable is turned into a failure
        // result and none escapes.
        try {
            final Context application_context = Objects.requireNonNull(
                    context.getApplicationContext()
            );
            final String orphan_error = removeOrphans(
                    application_context,
                    Collections.emptySet()
            );
            if (orphan_error != null) {
                throw new IllegalStateException(orphan_error);
            }
            final String temp_error = removeTempFiles(application_context);
            if (temp_error != null) {
                throw new IllegalStateException(temp_error);
            }
            final File root = new File(application_context.getNoBackupFilesDir(), "galnerio_share_files");
            final File[] entries;
            if (root.exists()) {
                entries = root.listFiles();
                if (entries == null) {
                    throw new IllegalStateException("SHARE_RESOURCE_SPOOL_DIR_READ_FAILED");
                }
            } else {
                entries = new File[0];
            }
            for (final File entry : entries) {
                if (entry.isFile()
                        && (entry.getName().endsWith(".enc")
                        || entry.getName().endsWith(".tmp"))) {
                    throw new IllegalStateException(
                            "SHARE_RESOURCE_SPOOL_PURGE_FAILED"
                    );
                }
            }

            // The delete runs under the key lock so getOrCreateKey cannot recreate the key between
            // the delete and the second alias check.
            synchronized (lock) {
                final KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                keystore.load(null);
                if (keystore.containsAlias(
                        "galnerio.runtime.share-file.v1"
                )) {
                    keystore.deleteEntry(
                            "galnerio.runtime.share-file.v1"
                    );
                }
                if (keystore.containsAlias(
                        "galnerio.runtime.share-file.v1"
                )) {
                    throw new IllegalStateException(
                            "SHARE_RESOURCE_SPOOL_KEY_PURGE_FAILED"
                    );
                }
            }

            return kotlin.Unit.INSTANCE;
        } catch (Throwable exception) {
            return kotlin.ResultKt.createFailure(exception);
        }
    }

    /**
     * Returns the keystore's AES key under the fixed alias, generating it on first use. The key is
     * 256-bit, GCM only, with no padding. Randomized encryption is required, which is why
     * writeEncryptedCopy lets the cipher choose its own IV and reads it back.
     */
    public static SecretKey getOrCreateKey() throws
            IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {
        synchronized (
                lock
        ) {
            final KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            final Object existing = keystore.getKey("galnerio.runtime.share-file.v1", null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }

            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(
                    new KeyGenParameterSpec.Builder(
                            "galnerio.runtime.share-file.v1",
                            KeyProperties.PURPOSE_ENCRYPT
                                    | KeyProperties.PURPOSE_DECRYPT
                    )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_NONE
                            )
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)
                            .build()
            );
            return generator.generateKey();
        }
    }

    public static File encryptedFile(Context context, String handle) {
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_FILE_HANDLE_INVALID");
        }
        // Throws on an invalid handle. Both file names share one directory, which keeps the .tmp
        // to .enc rename within a single directory.
        return new File(new File(context.getNoBackupFilesDir(), "galnerio_share_files"), handle + ".enc");
    }

    public static File tempFile(Context context, String handle) {
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_FILE_HANDLE_INVALID");
        }
        // Same validation and directory as encryptedFile, differing only in the .tmp suffix that
        // removeTempFiles looks for.
        return new File(new File(context.getNoBackupFilesDir(), "galnerio_share_files"), handle + ".tmp");
    }

}
