package share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Base64;

import com.galnerio.client.runtime.GalnerioKeyStore;
import com.galnerio.client.runtime.GalnerioRuntimeHandleStore;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except reconcileDescriptors and cleanupShare, which are called on
 * INSTANCE and pass it on to cleanupLegacyGrants.
 */
public final class MigrationTracker {
    private static final String LEDGER_PREFS = "galnerio_share_resource_ledger";
    /**
     * The rest of an ownership debt key is sha256Hex of "shareId|handle"; see ownershipDebtKey.
     */
    private static final String CLEANUP_DEBT_PREFIX = "ownership_debt:";
    /**
     * The rest of a legacy grant debt key is sha256Hex of "shareId|sourceFingerprint"; see
     * legacyGrantKey.
     */
    private static final String LEGACY_GRANT_DEBT_PREFIX = "legacy_grant_debt:";
    /**
     * This cap is shared by resource records and both debt kinds. checkEntryLimit refuses a new
     * entry once 8192 are stored, and getResources refuses more than 8192 resource records.
     */
    private static final int MAX_LEDGER_ENTRIES = 8192;
    /**
     * True while a reconciliation runs. It is set and cleared under LOCK, and an operation on a
     * share is refused while it is set.
     */
    public static boolean reconciling;
    public static final MigrationTracker INSTANCE = new MigrationTracker();
    /**
     * Share ids are 1 to 160 characters of ASCII letters, digits, dot, underscore, colon or
     * hyphen. Because '|' is excluded, the "shareId|..." text hashed into debt keys splits at its
     * first '|' without ambiguity.
     */
    public static final Regex SHARE_ID_PATTERN = new Regex("^[A-Za-z0-9._:-]{1,160}$");
    /**
     * Exactly 64 lowercase hex digits, the form sha256Hex produces.
     */
    public static final Regex FINGERPRINT_PATTERN = new Regex("^[0-9a-f]{64}$");
    public static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guards ACTIVE_SHARES, reconciling and each read-modify-write of the ledger.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds the ids of shares between beginOperation and endOperation. A share can have at most
     * one operation at a time, and reconciliation cannot start while this set is non-empty.
     */
    public static final LinkedHashSet<String> ACTIVE_SHARES = new LinkedHashSet<>();

    /**
     * Hashes the value's UTF-8 bytes and renders the digest as 64 lowercase hex digits.
     */
    public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // BigInteger(1, ...) reads the digest as non-negative, and %064x pads leading zeros.
            // Without the padding, a digest whose first byte is 0x00 would print at most 62 digits
            // and fail FINGERPRINT_PATTERN.
            return String.format("%064x", new BigInteger(1, digest));
        } finally {
            // Runs even if the digest step throws, so the byte copy of the value is zeroed on
            // every path.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Throws IllegalArgumentException on a mismatch; callers rely on this to stop before touching
     * the ledger.
     */
    public static void validateShareId(String shareId) {
        if (!SHARE_ID_PATTERN.matches(shareId)) {
            throw new IllegalArgumentException("SHARE_ID_INVALID");
        }
    }

    /**
     * Throws on the first problem in the list, so callers either get a fully valid list or proceed
     * no further.
     */
    public static void validateDescriptors(List<ShareDescriptor> descriptors) {
        Set<String> shareIds = new LinkedHashSet<>();
        for (ShareDescriptor descriptor : descriptors) {
            String shareId = descriptor.shareId;
            List<ResourceDescriptor> resources = descriptor.resources;
            String status = descriptor.status;
            validateShareId(shareId);
            // Share ids must be unique across the list. The same handle may still appear under two
            // shares; reconcileDescriptors treats that as a conflict, not as an error here.
            if (!shareIds.add(descriptor.shareId)) throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE_SHARE");
            if (!ArraysKt.toSet(new String[] {"pending", "cleanup_pending", "quarantined"}).contains(status)) {
                throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_STATUS_INVALID");
            }
            // At most 64 resources per share; a 65th throws before any handle is checked.
            if (resources.size() > 64) throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_LIMIT_EXCEEDED");
            Set<String> handles = new LinkedHashSet<>();
            for (ResourceDescriptor resource : resources) {
                String uriHandle = resource.uriHandle;
                String storage = resource.storage;
                if (!GalnerioRuntimeHandleStore.isValidHandle(uriHandle)) {
                    throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_HANDLE_INVALID");
                }
                // private_spool and persisted_uri are allowed for any status, but legacy_uri only
                // for a quarantined share. For example, a pending share listing legacy_uri throws
                // STORAGE_INVALID.
                if (!storage.equals("private_spool") && !storage.equals("persisted_uri")
                        && (!status.equals("quarantined") || !storage.equals("legacy_uri"))) {
                    throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_STORAGE_INVALID");
                }
                // The handle set is rebuilt for each descriptor, so duplicates are only caught
                // within one share.
                if (!handles.add(resource.uriHandle)) {
                    throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE_HANDLE");
                }
            }
        }
    }

    /**
     * Returns an error code instead of throwing, so callers can report a busy state as a failed
     * CleanupResult. A null result means the caller now holds the reconciliation and must call
     * endReconciliation.
     */
    public static String beginReconciliation() {
        String error;
        synchronized (LOCK) {
            if (reconciling) {
                error = "SHARE_RESOURCE_RECONCILIATION_ACTIVE";
            } else if (!ACTIVE_SHARES.isEmpty()) {
                error = "SHARE_RESOURCE_OPERATION_ACTIVE";
            } else {
                reconciling = true;
                error = null;
            }
        }
        return error;
    }

    /**
     * Throws when no reconciliation is active, so an unpaired call surfaces as an error instead of
     * silently clearing the flag.
     */
    public static void endReconciliation() {
        synchronized (LOCK) {
            if (!reconciling) {
                throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_NOT_ACTIVE");
            }
            reconciling = false;
        }
    }

    /**
     * Marks the share busy. The matching endOperation must run; otherwise the id stays in
     * ACTIVE_SHARES and blocks both a second operation on that share and any reconciliation.
     */
    public static void beginOperation(String shareId) {
        validateShareId(shareId);
        synchronized (LOCK) {
            if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
            // add returns false when the share is already active, so two concurrent operations on
            // one share are refused.
            if (!ACTIVE_SHARES.add(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_ALREADY_ACTIVE");
            }
        }
    }

    /**
     * Throws when the share was not active, which catches a double end or an end without a begin.
     */
    public static void endOperation(String shareId) {
        validateShareId(shareId);
        synchronized (LOCK) {
            if (!ACTIVE_SHARES.remove(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
            }
        }
    }

    /**
     * Passes only while an operation for this share id is active and no reconciliation runs, the
     * same check updateShareState makes before it touches the ledger.
     */
    public static void requireActiveOperation(String shareId) {
        validateShareId(shareId);
        synchronized (LOCK) {
            if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
            if (!ACTIVE_SHARES.contains(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
            }
        }
    }

    /**
     * Counts every ledger key with one of the three tracked prefixes, and throws if storing one
     * more would pass MAX_LEDGER_ENTRIES. With 8191 entries the check passes and the new entry
     * makes 8192; with 8192 entries it throws. Its callers run it when adding a key rather than
     * when overwriting one.
     */
    public static void checkEntryLimit(Context context) {
        Context appContext = context.getApplicationContext();
        Set<String> keys = appContext.getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).getAll().keySet();
        int count = 0;
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                if (key.startsWith("resource:")
                        || key.startsWith(CLEANUP_DEBT_PREFIX)
                        || key.startsWith(LEGACY_GRANT_DEBT_PREFIX)) {
                    // Guards the int counter against overflow.
                    if (++count < 0) throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        if (count > MAX_LEDGER_ENTRIES - 1) {
            throw new IllegalStateException("SHARE_RESOURCE_LEDGER_ENTRY_LIMIT_EXCEEDED");
        }
    }

    /**
     * Parses every resource:-prefixed entry into a record. A non-string value, or any entry that
     * parseResource rejects, throws, so one corrupt entry makes the whole ledger unreadable to
     * every caller.
     */
    public static ArrayList<ResourceRecord> getResources(Context context) throws JSONException {
        List<Map.Entry<String, ?>> serialized = new ArrayList<>();
        for (Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .getAll()
                .entrySet()) {
            if (entry.getKey().startsWith("resource:")) {
                serialized.add(entry);
            }
        }
        ArrayList<ResourceRecord> parsed = new ArrayList<>(serialized.size());
        for (Map.Entry<String, ?> entry : serialized) {
            Object value = entry.getValue();
            String json = value instanceof String ? (String) value : null;
            if (json == null) throw new IllegalStateException("SHARE_RESOURCE_LEDGER_CORRUPT");
            parsed.add(parseResource(json));
        }
        // This bound is one higher than checkEntryLimit's threshold, because that check runs
        // before an entry is added and this one counts what is already stored.
        if (parsed.size() > MAX_LEDGER_ENTRIES) {
            throw new IllegalStateException("SHARE_RESOURCE_LEDGER_ENTRY_LIMIT_EXCEEDED");
        }
        return parsed;
    }

    /**
     * Filters the fully parsed ledger, so it inherits the cost and the corruption checks of
     * getResources.
     */
    public static ArrayList<ResourceRecord> getResourcesForShare(Context context, String shareId) throws JSONException {
        List<ResourceRecord> all = getResources(context);
        ArrayList<ResourceRecord> matching = new ArrayList<>();
        for (ResourceRecord resource : all) {
            if (Objects.equals(resource.shareId, shareId)) {
                matching.add(resource);
            }
        }
        return matching;
    }

    /**
     * Returns null when no record exists for the handle; a stored but malformed record throws from
     * parseResource.
     */
    public static ResourceRecord loadResource(Context context, String handle) throws JSONException {
        String serialized = context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .getString(resourceKey(handle), null);
        return serialized == null ? null : parseResource(serialized);
    }

    public static String resourceKey(String handle) {
        return "resource:" + handle;
    }

    /**
     * Hashing keeps the key at the prefix plus 64 hex digits whatever the input lengths, giving at
     * most one debt per share and source fingerprint pair.
     */
    public static String legacyGrantKey(String shareId, String sourceFingerprint) throws IOException, NoSuchAlgorithmException {
        return LEGACY_GRANT_DEBT_PREFIX + sha256Hex(shareId + "|" + sourceFingerprint);
    }

    /**
     * Gives at most one ownership debt per share and handle pair, with a key of fixed length.
     */
    public static String ownershipDebtKey(String shareId, String handle) throws IOException, NoSuchAlgorithmException {
        return CLEANUP_DEBT_PREFIX + sha256Hex(shareId + "|" + handle);
    }

    /**
     * Returns raw key names without parsing the values, so reconcileDescriptors can drop every
     * ownership debt before rewriting the ones it still finds.
     */
    public static ArrayList<String> ownershipDebtKeys(Context context) {
        Set<String> keys = context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .getAll()
                .keySet();
        ArrayList<String> result = new ArrayList<>();
        for (String key : keys) {
            if (key.startsWith(CLEANUP_DEBT_PREFIX)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Writes a fresh private_spool record in state preparing with a 0x4000000-byte (64 MiB)
     * reservation. It reads reconciling and ACTIVE_SHARES without taking LOCK itself; its caller,
     * prepareLegacyMigration, holds LOCK.
     */
    public static void createPendingResource(Context context, String shareId, String handle, String sourceFingerprint) throws JSONException {
        if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
        if (!ACTIVE_SHARES.contains(shareId)) {
            throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
        }
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_HANDLE_INVALID");
        }
        // A null fingerprint passes here; prepareLegacyMigration passes one it has already
        // matched.
        if ((sourceFingerprint != null) && !FINGERPRINT_PATTERN.matches(sourceFingerprint)) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_FINGERPRINT_INVALID");
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE);
        // Refuses to overwrite any existing record for the handle, whatever its share or state.
        if (prefs.contains(resourceKey(handle))) {
            throw new IllegalStateException("SHARE_RESOURCE_HANDLE_COLLISION");
        }
        checkEntryLimit(context);
        long used = 0L;
        // Sums the reservations of all records, including other shares' records and
        // cleanup_pending ones.
        for (ResourceRecord resource : getResources(context)) {
            long reservation = resource.reservedBytes;
            // Comparing against the cap minus the reservation keeps the sum from overflowing. For
            // example, with 500 MiB already counted and a 64 MiB record next, 500 > 448 MiB throws
            // before anything is added.
            if (used > 0x20000000L - reservation) {
                throw new IllegalStateException("SHARE_RESOURCE_GLOBAL_QUOTA_EXCEEDED");
            }
            used += reservation;
        }
        // 0x1C000000 bytes is 448 MiB: the 0x20000000-byte (512 MiB) cap minus the 64 MiB this
        // record reserves. Seven full spools (448 MiB) still pass and bring the total to exactly
        // 512 MiB, while eight (512 MiB) are refused.
        if (used > 0x1C000000L) {
            throw new IllegalStateException("SHARE_RESOURCE_GLOBAL_QUOTA_EXCEEDED");
        }
        long now = System.currentTimeMillis();
        ResourceRecord resource = new ResourceRecord(
                handle,
                shareId,
                "private_spool",
                "preparing",
                null,
                0,
                0x4000000L,
                sourceFingerprint,
                now,
                now,
                0,
                null);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception here.
        if (!prefs.edit().putString(resourceKey(handle), serializeResource(resource)).commit()) {
            throw new IllegalStateException("SHARE_RESOURCE_LEDGER_WRITE_FAILED");
        }
    }

    /**
     * Returns one of three outcomes. "new" means a preparing record was just created.
     * "recoverable" means a preparing record of the same share, private spool and fingerprint
     * already exists. "reusable" means such a record has reached ready, enqueueing or committed.
     * Any other existing record throws OWNERSHIP_CONFLICT, including a cleanup_pending one or one
     * with another owner or fingerprint.
     */
    public static MigrationPreparation prepareLegacyMigration(
            Context context,
            String shareId,
            String handle,
            String sourceFingerprint
    ) throws JSONException {
        long reservedBytes;
        validateShareId(shareId);
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_HANDLE_INVALID");
        }
        if (!FINGERPRINT_PATTERN.matches(sourceFingerprint)) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_FINGERPRINT_INVALID");
        }
        // The lookup, the ownership checks and the creation all run under one LOCK hold, so
        // another LOCK holder cannot slip in between the check and the write.
        synchronized (LOCK) {
            if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
            if (!ACTIVE_SHARES.contains(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
            }
            ResourceRecord existing = loadResource(context, handle);
            if (existing != null) {
                boolean owned = Objects.equals(existing.shareId, shareId)
                        && Objects.equals(existing.storage, "private_spool")
                        && Objects.equals(existing.sourceFingerprint, sourceFingerprint);
                if (!owned) {
                    throw new IllegalStateException("SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT");
                }
                String state = existing.state;
                if (state.equals("preparing")) {
                    // A record left in preparing is returned with its stored reservation, and
                    // nothing is written.
                    return new MigrationPreparation(existing.reservedBytes, "recoverable");
                }
                if (state.equals("ready")
                        || state.equals("enqueueing")
                        || state.equals("committed")) {
                    return new MigrationPreparation(existing.reservedBytes, "reusable");
                }
                throw new IllegalStateException("SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT");
            }
            // When there is no ledger record, the handle must also be unknown to the runtime
            // handle store and have no spool files; otherwise migration refuses.
            if (GalnerioRuntimeHandleStore.hasHandle(context, handle)
                    || ShareFileSpool.hasSpoolFiles(context, handle)) {
                throw new IllegalStateException("SHARE_LEGACY_MIGRATION_OWNERSHIP_CONFLICT");
            }
            // Matches the reservation that createPendingResource writes, so the caller sees the
            // same figure as the ledger.
            reservedBytes = 0x4000000L;
            createPendingResource(context, shareId, handle, sourceFingerprint);
        }
        return new MigrationPreparation(reservedBytes, "new");
    }

    /**
     * Succeeds with no errors when the handle has no record, and refuses a committed record.
     * Otherwise it persists cleanup_pending under LOCK and runs the deletion after LOCK is
     * released.
     */
    public static CleanupResult beginHandleCleanup(Context context, String handle) throws JSONException {
        ResourceRecord resource;
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_HANDLE_INVALID");
        }
        synchronized (LOCK) {
            resource = loadResource(context, handle);
            if (resource == null) {
                return new CleanupResult(true, Collections.emptyList());
            }
            if (resource.state.equals("committed")) {
                return new CleanupResult(false, Collections.singletonList("SHARE_RESOURCE_OWNERSHIP_COMMITTED"));
            }
            String persistError = persistReleased(context, Collections.singletonList(resource));
            if (persistError != null) {
                return new CleanupResult(false, Collections.singletonList(persistError));
            }
            // This copy mirrors the state just written. cleanupResource reloads the stored record
            // and uses this copy only for its handle and share id.
            resource = ResourceRecord.copy(resource, "cleanup_pending", 0L, 0L, 0, null, 0xFF7);
        }
        return cleanupResources(context, Collections.singletonList(resource));
    }

    /**
     * A single committed record leaves every record of the share untouched. A share with no
     * records succeeds with no errors, because persistReleased and cleanupResources both accept an
     * empty list.
     */
    public static CleanupResult releaseShare(Context context, String shareId) throws JSONException {
        validateShareId(shareId);
        List<ResourceRecord> copy;
        synchronized (LOCK) {
            List<ResourceRecord> resources = getResourcesForShare(context, shareId);
            for (ResourceRecord resource : resources) {
                if (resource.state.equals("committed")) {
                    return new CleanupResult(false, Collections.singletonList("SHARE_RESOURCE_OWNERSHIP_COMMITTED"));
                }
            }
            // Marks all of the share's records cleanup_pending in one commit before any is
            // deleted, so an interrupted cleanup leaves each of them marked for retry.
            String persistError = persistReleased(context, resources);
            if (persistError != null) {
                return new CleanupResult(false, Collections.singletonList(persistError));
            }
            copy = new ArrayList<>(resources.size());
            for (ResourceRecord record : resources) {
                copy.add(ResourceRecord.copy(record, "cleanup_pending", 0L, 0L, 0, null, 0xFF7));
            }
        }
        return cleanupResources(context, copy);
    }

    /**
     * Records or refreshes a legacy grant debt, keeping the content URI encrypted. It requires an
     * active operation on the share and rejects any scheme other than content.
     */
    public static void migrateLegacyGrant(Context context, String shareId, String sourceFingerprint, Uri uri) throws IOException, NoSuchAlgorithmException, JSONException {
        validateShareId(shareId);
        if (!FINGERPRINT_PATTERN.matches(sourceFingerprint)) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_FINGERPRINT_INVALID");
        }
        if (!Objects.equals(uri.getScheme(), "content")) {
            throw new IllegalArgumentException("SHARE_LEGACY_GRANT_URI_INVALID");
        }
        synchronized (LOCK) {
            if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
            if (!ACTIVE_SHARES.contains(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
            }
            String key = legacyGrantKey(shareId, sourceFingerprint);
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE);
            String serializedExisting = prefs.getString(key, null);
            // An existing debt supplies its encrypted URI when it has one, its flags when they are
            // non-zero, its legacy handle and its creation time.
            LegacyGrantDebt existing = serializedExisting == null ? null : parseLegacyGrant(serializedExisting);
            if (existing == null) {
                // Only a new key counts against the entry limit; rewriting an existing debt does
                // not.
                checkEntryLimit(context);
            }
            String encrypted = existing != null && existing.uriEncrypted != null
                    ? existing.uriEncrypted
                    : protectUri(context, uri);
            // Reads the flags currently persisted for this URI; for an existing debt with non-zero
            // flags, this reading is discarded.
            int flags = grantFlags(context, uri);
            if (existing != null) {
                int current = existing.grantFlags;
                flags = current != 0 ? current : flags;
            }
            // Normalizing through accessMode(flags, false) stores the flags in the form that
            // parseLegacyGrant checks for.
            flags = ShareFileSpool.accessMode(flags, false);
            long now = System.currentTimeMillis();
            // Uses the same version 2 layout as serializeLegacyGrant. A new debt has no legacy
            // handle, and JSONObject.put with a null value leaves that key out.
            JSONObject json = new JSONObject()
                    .put("version", 2)
                    .put("share_id", shareId)
                    .put("source_fingerprint", sourceFingerprint)
                    .put("legacy_handle", existing != null ? existing.legacyHandle : null)
                    .put("uri_encrypted", encrypted)
                    .put("grant_flags", flags)
                    .put("created_at", existing != null ? existing.createdAt : now)
                    .put("updated_at", now);
            String serialized = json.toString();
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                    .edit();
            // A failed write throws the retryable code.
            if (!editor.putString(key, serialized).commit()) {
                throw new IllegalStateException("SHARE_LEGACY_MIGRATION_STORAGE_RETRYABLE");
            }
        }
    }

    /**
     * Moves every record of the share to the given state, but only if all of them are currently in
     * allowedStates; one disallowed record throws before anything is written. A share with no
     * records is a silent no-op.
     */
    public static void updateShareState(Context context, String shareId, Set<String> allowedStates, String state) throws JSONException {
        validateShareId(shareId);
        synchronized (LOCK) {
            if (reconciling) throw new IllegalStateException("SHARE_RESOURCE_RECONCILIATION_ACTIVE");
            if (!ACTIVE_SHARES.contains(shareId)) {
                throw new IllegalStateException("SHARE_RESOURCE_OPERATION_NOT_ACTIVE");
            }
            List<ResourceRecord> resources = getResourcesForShare(context, shareId);
            if (resources.isEmpty()) {
                return;
            }
            for (ResourceRecord resource : resources) {
                if (!allowedStates.contains(resource.state)) {
                    throw new IllegalStateException("SHARE_RESOURCE_STATE_INVALID");
                }
            }
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                    .edit();
            long now = System.currentTimeMillis();
            // All records go into one editor and are written by a single commit.
            for (ResourceRecord resource : resources) {
                editor.putString(resourceKey(resource.handle),
                        serializeResource(ResourceRecord.copy(resource, state, 0L, now, 0, null, 0x5F7)));
            }
            if (!editor.commit()) {
                throw new IllegalStateException("SHARE_RESOURCE_LEDGER_WRITE_FAILED");
            }
        }
    }

    /**
     * Brings the ledger in line with the caller's full descriptor list. It rebuilds ownership
     * debts, adopts or resyncs the described resources, and marks undescribed records
     * cleanup_pending and deletes them. It then passes handle sets to the orphan and temp-file
     * removal, and cleans legacy grants of shares that are not quarantined. Errors from every
     * stage are gathered into one result instead of stopping at the first.
     */
    public final CleanupResult reconcileDescriptors(Context context, List<ShareDescriptor> descriptors) throws IOException, NoSuchAlgorithmException, JSONException {
        // Validation throws before the reconciliation flag is taken, so an invalid list leaves
        // nothing to undo.
        validateDescriptors(descriptors);
        String busyError = beginReconciliation();
        // Refused while another reconciliation or any share operation is running.
        if (busyError != null) return new CleanupResult(false, Collections.singletonList(busyError));
        try {
            List<String> errors = new ArrayList<>();
            List<ResourceRecord> cleanupResources = new ArrayList<>();
            List<String> liveHandles = new ArrayList<>();
            for (ShareDescriptor share : descriptors) {
                List<ResourceDescriptor> resources = share.resources;
                List<String> shareHandles = new ArrayList<>(resources.size());
                for (ResourceDescriptor resource : resources) {
                    shareHandles.add(resource.uriHandle);
                }
                liveHandles.addAll(shareHandles);
            }
            Set<String> liveHandleSet = new LinkedHashSet<>(liveHandles);
            synchronized (LOCK) {
                List<ResourceRecord> resources = getResources(context);
                int size = resources.size();
                // Sizes the map to hold every record under the default 0.75 load factor without
                // resizing. For example, 100 records give 100 / 0.75 + 1 = 134, and small ledgers
                // get 16.
                int mapCapacity = Math.max(16, (int) (size / 0.75f + 1.0f));
                Map<String, ResourceRecord> currentMap = new LinkedHashMap<>(mapCapacity);
                for (ResourceRecord record : resources) {
                    currentMap.put(record.handle, record);
                }
                // current starts as the stored records and is updated as descriptors are adopted
                // or resynced; the later lookups and the local-only scan read it rather than the
                // ledger.
                Map<String, ResourceRecord> current = new LinkedHashMap<>(currentMap);
                // From here on, liveHandleSet also holds every handle the ledger had before
                // reconciliation, including those about to be cleaned.
                liveHandleSet.addAll(current.keySet());
                List<Pair> pairs = new ArrayList<>();
                for (ShareDescriptor share : descriptors) {
                    List<ResourceDescriptor> shareResources = share.resources;
                    List<Pair> flattened = new ArrayList<>(shareResources.size());
                    for (ResourceDescriptor resource : shareResources) {
                        flattened.add(new Pair(share, resource));
                    }
                    pairs.addAll(flattened);
                }
                // Groups the (share, resource) pairs by handle in descriptor order, so a handle
                // listed under two shares lands in one group.
                Map<String, List<Pair>> grouped = new LinkedHashMap<>();
                for (Pair pair : pairs) {
                    String pairHandle = ((ResourceDescriptor) pair.getSecond()).uriHandle;
                    List<Pair> list = grouped.get(pairHandle);
                    if (list == null) {
                        list = new ArrayList<>();
                        grouped.put(pairHandle, list);
                    }
                    list.add(pair);
                }
                // a handle claimed with more than one (share, storage) combination is a conflict
                Map<String, List<Pair>> conflicts = new LinkedHashMap<>();
                for (Map.Entry<String, List<Pair>> entry : grouped.entrySet()) {
                    List<Pair> handlePairs = entry.getValue();
                    List<Pair> projected = new ArrayList<>(handlePairs.size());
                    for (Pair pair : handlePairs) {
                        projected.add(new Pair(((ShareDescriptor) pair.getFirst()).shareId, ((ResourceDescriptor) pair.getSecond()).storage));
                    }
                    // For example, if shares A and B both list handle h as private_spool, the
                    // projection holds (A, private_spool) and (B, private_spool), two distinct
                    // entries, so h is a conflict.
                    if (CollectionsKt.distinct(projected).size() > 1) {
                        conflicts.put(entry.getKey(), entry.getValue());
                    }
                }
                Set<String> conflictedHandles = conflicts.keySet();
                SharedPreferences.Editor prefsEditor = context.getApplicationContext()
                        .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                        .edit();
                // Every stored ownership debt is scheduled for removal. Debts found again below
                // are put into the same editor, and for a key that is both removed and put, the
                // later put is what the commit stores.
                for (String debtKey : ownershipDebtKeys(context)) {
                    prefsEditor.remove(debtKey);
                }
                Set<String> liveResourceHandles = grouped.keySet();
                long now = System.currentTimeMillis();
                for (Map.Entry<String, List<Pair>> entry : grouped.entrySet()) {
                    String handle = entry.getKey();
                    List<Pair> handlePairs = entry.getValue();
                    // A conflicted handle gets one debt per claiming pair and no record change; it
                    // is not adopted, resynced or cleaned in this pass.
                    if (conflictedHandles.contains(handle)) {
                        for (Pair pair : handlePairs) {
                            OwnershipDebt debt = newCleanupDebt(
                                    ((ShareDescriptor) pair.getFirst()).shareId,
                                    (ResourceDescriptor) pair.getSecond(),
                                    "SHARE_RESOURCE_DESCRIPTOR_CONFLICT");
                            prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                            errors.add(debt.error);
                        }
                        continue;
                    }
                    // Without a conflict, every pair for the handle has the same share and
                    // storage, so the first pair stands for all of them.
                    Pair first = CollectionsKt.first(handlePairs);
                    ShareDescriptor share = (ShareDescriptor) first.getFirst();
                    ResourceDescriptor resource = (ResourceDescriptor) first.getSecond();
                    ResourceRecord resourceRecord = current.get(handle);
                    // A quarantined share only ever adds a debt, never a record change. It does so
                    // when an existing record belongs to another share, or when the storages
                    // differ and the descriptor's storage is not legacy_uri. So a legacy_uri
                    // descriptor against a persisted_uri record of the same share passes.
                    if (share.status.equals("quarantined")) {
                        if (resourceRecord != null
                                && (!Objects.equals(resourceRecord.shareId, share.shareId)
                                || !resource.storage.equals("legacy_uri")
                                && !Objects.equals(resourceRecord.storage, resource.storage))) {
                            OwnershipDebt debt = newCleanupDebt(
                                    share.shareId,
                                    resource,
                                    "SHARE_RESOURCE_DESCRIPTOR_OWNER_MISMATCH");
                            prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                            errors.add(debt.error);
                        }
                    } else {
                        // A described handle with no record is adopted in the state its share's
                        // status maps to. adoptDescriptor returns null for anything but a complete
                        // private spool, and any exception it throws is treated as null.
                        if (resourceRecord == null) {
                            try {
                                resourceRecord = adoptDescriptor(
                                        context,
                                        share,
                                        resource,
                                        share.status.equals("pending") ? "committed" : "cleanup_pending");
                            } catch (Exception exception) {
                                resourceRecord = null;
                            }
                            if (resourceRecord == null) {
                                // persisted_uri descriptors always fail adoption and get their own
                                // code. The record stays absent, and the handle is skipped for the
                                // rest of the pass.
                                String failure = resource.storage.equals("persisted_uri") ? "SHARE_RESOURCE_PERSISTED_REQUIRES_MIGRATION" : "SHARE_RESOURCE_DESCRIPTOR_ADOPTION_FAILED";
                                OwnershipDebt debt = newCleanupDebt(share.shareId, resource, failure);
                                prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                                errors.add(failure);
                                continue;
                            }
                            current.put(handle, resourceRecord);
                        }
                        // Owner and storage mismatches both become OWNER_MISMATCH debts and leave
                        // the stored record as it is.
                        if (!Objects.equals(resourceRecord.shareId, share.shareId)) {
                            OwnershipDebt debt = newCleanupDebt(share.shareId, resource, "SHARE_RESOURCE_DESCRIPTOR_OWNER_MISMATCH");
                            prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                            errors.add(debt.error);
                        } else if (!Objects.equals(resourceRecord.storage, resource.storage)) {
                            OwnershipDebt debt = newCleanupDebt(share.shareId, resource, "SHARE_RESOURCE_DESCRIPTOR_OWNER_MISMATCH");
                            prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                            errors.add(debt.error);
                        } else if (share.status.equals("pending") && resourceRecord.state.equals("cleanup_pending")) {
                            OwnershipDebt debt = newCleanupDebt(share.shareId, resource, "SHARE_RESOURCE_ACTIVE_CLEANUP_CONFLICT");
                            prefsEditor.putString(ownershipDebtKey(debt.shareId, debt.handle), serializeCleanupDebt(debt));
                            errors.add(debt.error);
                        } else {
                            // Otherwise the record takes the state mapped from the share's status:
                            // pending becomes committed, and cleanup_pending stays
                            // cleanup_pending.
                            ResourceRecord syncedRecord = ResourceRecord.copy(
                                    resourceRecord,
                                    share.status.equals("pending") ? "committed" : "cleanup_pending",
                                    0L,
                                    now,
                                    0,
                                    null,
                                    0x5F7);
                            prefsEditor.putString(resourceKey(handle), serializeResource(syncedRecord));
                            current.put(handle, syncedRecord);
                        }
                    }
                }
                // Local-only records are those whose handle appears in no descriptor. A conflicted
                // handle counts as named, so it is not swept here.
                List<ResourceRecord> localOnly = new ArrayList<>();
                for (ResourceRecord value : current.values()) {
                    if (!liveResourceHandles.contains(value.handle)) {
                        localOnly.add(value);
                    }
                }
                // These records are marked cleanup_pending in the same commit and queued for
                // deletion after LOCK is released.
                for (ResourceRecord value : localOnly) {
                    ResourceRecord resourceRecordCopy = ResourceRecord.copy(
                            value,
                            "cleanup_pending",
                            0L,
                            now,
                            0,
                            null,
                            0x5F7);
                    prefsEditor.putString(resourceKey(value.handle), serializeResource(resourceRecordCopy));
                    cleanupResources.add(resourceRecordCopy);
                }
                // A failed commit returns before any deletion, orphan removal or legacy cleanup,
                // and the finally block still ends the reconciliation.
                if (!prefsEditor.commit()) {
                    return new CleanupResult(false, Collections.singletonList("SHARE_RESOURCE_RECONCILIATION_PERSIST_FAILED"));
                }
            }
            // Keeps only the first record for each handle.
            Set<String> seenHandles = new HashSet<>();
            List<ResourceRecord> uniqueCleanupResources = new ArrayList<>();
            for (ResourceRecord record : cleanupResources) {
                if (seenHandles.add(record.handle)) {
                    uniqueCleanupResources.add(record);
                }
            }
            // Runs outside the batch lock; cleanupResources takes LOCK once per record.
            CleanupResult resourceCleanup = cleanupResources(context, uniqueCleanupResources);
            Set<String> remainingHandles;
            synchronized (LOCK) {
                // Re-reads the ledger after cleanup, so handles whose cleanup failed are still
                // counted.
                List<ResourceRecord> resources = getResources(context);
                List<String> resourceHandles = new ArrayList<>(resources.size());
                for (ResourceRecord record : resources) {
                    resourceHandles.add(record.handle);
                }
                remainingHandles = CollectionsKt.toSet(resourceHandles);
            }
            // Joins the handles still in the ledger with every described or previously stored
            // handle, and passes that union to removeOrphans. Its error, like the temp-file error,
            // is collected rather than thrown.
            Set<String> orphans = SetsKt.plus(remainingHandles, liveHandleSet);
            String orphanError = ShareFileSpool.removeOrphans(context, orphans);
            String tempError = ShareFileSpool.removeTempFiles(context);
            List<ShareDescriptor> quarantined = new ArrayList<>();
            for (ShareDescriptor share : descriptors) {
                if (share.status.equals("quarantined")) {
                    quarantined.add(share);
                }
            }
            List<String> quarantineShareIds = new ArrayList<>(quarantined.size());
            for (ShareDescriptor share : quarantined) {
                quarantineShareIds.add(share.shareId);
            }
            // With flag 2, legacy grants of quarantined shares are skipped and every other share's
            // are cleaned.
            Set<String> skippedShareIds = CollectionsKt.toSet(quarantineShareIds);
            CleanupResult legacyCleanup = cleanupLegacyGrants(this, context, null, skippedShareIds, 2);
            // Errors keep their stage order: descriptor debts, resource cleanup, legacy grants,
            // then orphan and temp-file errors with nulls dropped. Success means the combined list
            // is empty.
            List<String> allErrors = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(errors, resourceCleanup.errors), legacyCleanup.errors), ArraysKt.filterNotNull(new String[] {orphanError, tempError}));
            return new CleanupResult(allErrors.isEmpty(), allErrors);
        } finally {
            // Runs on every return and exception once beginReconciliation has succeeded, so the
            // flag is cleared.
            endReconciliation();
        }
    }

    /**
     * Cleans up one share whose descriptor is cleanup_pending, holding the reconciliation flag.
     * Any stored ownership debt for the share blocks the cleanup, and descriptor problems record
     * new debts and also stop it before anything is released. Otherwise every ledger record of the
     * share, described or not, is released and deleted, followed by the share's legacy grant
     * debts.
     */
    public final CleanupResult cleanupShare(Context context, ShareDescriptor descriptor) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, JSONException {
        validateDescriptors(Collections.singletonList(descriptor));
        // A descriptor with any other status throws here, before the reconciliation flag is taken.
        if (!descriptor.status.equals("cleanup_pending")) {
            throw new IllegalArgumentException("SHARE_RESOURCE_CLEANUP_STATUS_INVALID");
        }
        String busyError = beginReconciliation();
        if (busyError != null) return new CleanupResult(false, Collections.singletonList(busyError));
        try {
            List<String> errors = new ArrayList<>();
            List<ResourceRecord> released;
            synchronized (LOCK) {
                // Existing debts of this share, such as those reconcileDescriptors writes, stop
                // the cleanup. Their stored error codes are returned as they are, and nothing is
                // written.
                List<OwnershipDebt> debts = loadOwnershipDebts(context, descriptor.shareId);
                if (!debts.isEmpty()) {
                    List<String> debtErrors = new ArrayList<>(debts.size());
                    for (OwnershipDebt debt : debts) {
                        debtErrors.add(debt.error);
                    }
                    return new CleanupResult(false, debtErrors);
                }
                List<ResourceRecord> resources = getResources(context);
                int size = resources.size();
                int mapCapacity = Math.max(16, (int) (size / 0.75f + 1.0f));
                Map<String, ResourceRecord> currentMap = new LinkedHashMap<>(mapCapacity);
                for (ResourceRecord record : resources) {
                    currentMap.put(record.handle, record);
                }
                Map<String, ResourceRecord> current = new LinkedHashMap<>(currentMap);
                List<ResourceDescriptor> descriptorResources = descriptor.resources;
                for (ResourceDescriptor resource : descriptorResources) {
                    ResourceRecord existing = current.get(resource.uriHandle);
                    // A described handle the ledger lacks is adopted as cleanup_pending so this
                    // pass deletes it too. Unlike in reconcileDescriptors, an exception from
                    // adoptDescriptor is not caught here.
                    if (existing == null) {
                        if (resource.storage.equals("private_spool")) {
                            if (!GalnerioRuntimeHandleStore.hasHandle(context, resource.uriHandle)
                                    && !ShareFileSpool.hasSpoolFiles(context, resource.uriHandle)) {
                                // nothing is left of this spool, so there is nothing to clean up
                                continue;
                            }
                        }
                        ResourceRecord adopted = adoptDescriptor(
                                context,
                                descriptor,
                                resource,
                                "cleanup_pending");
                        // Each failure writes its debt at once, so the debt persists even though
                        // the method returns without releasing anything.
                        if (adopted == null) {
                            String failure = resource.storage.equals("persisted_uri") ? "SHARE_RESOURCE_PERSISTED_REQUIRES_MIGRATION" : "SHARE_RESOURCE_DESCRIPTOR_MISSING";
                            errors.add(failure);
                            recordCleanupDebt(context, descriptor.shareId, resource, failure);
                        } else {
                            current.put(adopted.handle, adopted);
                        }
                    } else if (!Objects.equals(existing.shareId, descriptor.shareId)
                            || !Objects.equals(existing.storage, resource.storage)) {
                        // A record owned by another share, or stored differently, is left alone
                        // and recorded as a debt under this share's id.
                        errors.add("SHARE_RESOURCE_DESCRIPTOR_OWNER_MISMATCH");
                        recordCleanupDebt(
                                context,
                                descriptor.shareId,
                                resource,
                                "SHARE_RESOURCE_DESCRIPTOR_OWNER_MISMATCH");
                    }
                }
                // Any unresolved descriptor stops the cleanup here, so no record is released while
                // another is unresolved.
                if (!errors.isEmpty()) {
                    return new CleanupResult(false, errors);
                }
                // Ownership comes from the working map, not from the descriptor, so records of
                // this share that the descriptor omits are released as well.
                List<ResourceRecord> owned = new ArrayList<>();
                for (ResourceRecord value : current.values()) {
                    if (Objects.equals(value.shareId, descriptor.shareId)) {
                        owned.add(value);
                    }
                }
                // cleanup_pending is persisted for all owned records in one commit before deletion
                // starts.
                String persistError = persistReleased(context, owned);
                if (persistError != null) {
                    return new CleanupResult(false, Collections.singletonList(persistError));
                }
                released = new ArrayList<>(owned.size());
                for (ResourceRecord record : owned) {
                    released.add(ResourceRecord.copy(
                            record,
                            "cleanup_pending",
                            0L,
                            0L,
                            0,
                            null,
                            0xFF7));
                }
            }
            CleanupResult resourceCleanup = cleanupResources(context, released);
            // Legacy debts are cleaned after the resources, including any debt that persisted_uri
            // cleanup above left behind after a failed release.
            CleanupResult legacyCleanup = cleanupLegacyGrants(this, context, descriptor.shareId, null, 4);
            List<String> allErrors = CollectionsKt.plus(resourceCleanup.errors, legacyCleanup.errors);
            return new CleanupResult(allErrors.isEmpty(), allErrors);
        } finally {
            endReconciliation();
        }
    }

    /**
     * Cleans records one at a time, taking LOCK separately for each, so other LOCK users can run
     * between records. An exception marks that record with EXECUTION_FAILED instead of stopping
     * the loop, and returned codes are collected in order.
     */
    public static CleanupResult cleanupResources(Context context, List<ResourceRecord> resources) throws JSONException {
        if (resources.isEmpty()) {
            return new CleanupResult(true, Collections.emptyList());
        }
        List<String> errors = new ArrayList<>();
        for (ResourceRecord record : resources) {
            String error;
            try {
                synchronized (LOCK) {
                    Context appContext = context.getApplicationContext();
                    error = cleanupResource(appContext, record);
                }
            } catch (Exception exception) {
                synchronized (LOCK) {
                    Context appContext = context.getApplicationContext();
                    markCleanupFailed(appContext, record, "SHARE_RESOURCE_CLEANUP_EXECUTION_FAILED");
                    error = "SHARE_RESOURCE_CLEANUP_EXECUTION_FAILED";
                }
            }
            if (error != null) {
                errors.add(error);
            }
        }
        return new CleanupResult(errors.isEmpty(), errors);
    }

    /**
     * Deletes one record's backing storage, runtime handle and ledger entry, returning null on
     * success or an error code. It works from the stored record: a missing record counts as
     * already cleaned, and a record now owned by another share is left alone.
     */
    public static String cleanupResource(Context context, ResourceRecord record) throws IOException, NoSuchAlgorithmException, JSONException {
        LegacyGrantDebt legacyGrant;
        ResourceRecord current = loadResource(context, record.handle);
        if (current == null) {
            return null;
        }
        if (!Objects.equals(current.shareId, record.shareId)) {
            return "SHARE_RESOURCE_OWNER_MISMATCH";
        }
        // Persisting cleanup_pending first means that a failure or crash in any later step leaves
        // the record marked for retry.
        if (!current.state.equals("cleanup_pending")) {
            ResourceRecord pending = ResourceRecord.copy(current, "cleanup_pending", 0L, System.currentTimeMillis(), 0, null, 0xDF7);
            current = pending;
            if (!persistResource(context, pending)) {
                return "SHARE_RESOURCE_CLEANUP_DEBT_PERSIST_FAILED";
            }
        }
        String shareId = current.shareId;
        String handle = current.handle;
        String storage = current.storage;
        // A private spool is deleted only if its runtime handle is absent or is this share's
        // encrypted share; on a mismatch, the error is stamped on the record and returned.
        if (Objects.equals(storage, "private_spool")) {
            if (GalnerioRuntimeHandleStore.hasHandle(context, handle) && !GalnerioRuntimeHandleStore.isEncryptedShare(context, handle, shareId)) {
                markCleanupFailed(context, current, "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH");
                return "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH";
            }
            if (!ShareFileSpool.deleteResource(context, handle)) {
                markCleanupFailed(context, current, "SHARE_RESOURCE_SPOOL_DELETE_FAILED");
                return "SHARE_RESOURCE_SPOOL_DELETE_FAILED";
            }
            legacyGrant = null;
        } else if (Objects.equals(storage, "persisted_uri")) {
            if (GalnerioRuntimeHandleStore.hasHandle(context, handle) && !GalnerioRuntimeHandleStore.isPersistedShare(context, handle, shareId)) {
                markCleanupFailed(context, current, "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH");
                return "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH";
            }
            try {
                legacyGrant = createLegacyGrant(context, current);
            } catch (Exception exception) {
                markCleanupFailed(context, current, "SHARE_LEGACY_GRANT_DEBT_PERSIST_FAILED");
                return "SHARE_LEGACY_GRANT_DEBT_PERSIST_FAILED";
            }
            String releaseError = releaseLegacyGrant(context, legacyGrant);
            if (releaseError != null) {
                markCleanupFailed(context, current, releaseError);
                return releaseError;
            }
        } else {
            // Any other stored storage value is rejected without touching files or grants.
            markCleanupFailed(context, current, "SHARE_RESOURCE_STORAGE_INVALID");
            return "SHARE_RESOURCE_STORAGE_INVALID";
        }
        // The runtime handle is removed only after the storage is gone, and the ledger entry only
        // after the handle, so a failure at either step leaves the record in place for a retry.
        if (!GalnerioRuntimeHandleStore.removeShareHandle(context, handle, shareId)) {
            markCleanupFailed(context, current, "SHARE_RESOURCE_HANDLE_REMOVE_FAILED");
            return "SHARE_RESOURCE_HANDLE_REMOVE_FAILED";
        }
        // A failed removal rewrites the record with the error, keeping it for the next attempt.
        if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().remove(resourceKey(handle)).commit()) {
            markCleanupFailed(context, current, "SHARE_RESOURCE_LEDGER_REMOVE_FAILED");
            return "SHARE_RESOURCE_LEDGER_REMOVE_FAILED";
        }
        // The grant debt is removed last. If that removal fails, the resource record is already
        // gone, so only the debt remains for cleanupLegacyGrants.
        if (legacyGrant != null
                && !context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(legacyGrantKey(legacyGrant.shareId, legacyGrant.sourceFingerprint))
                .commit()) {
            return "SHARE_LEGACY_GRANT_DEBT_REMOVE_FAILED";
        }
        return null;
    }

    /**
     * Marks every given record cleanup_pending in one commit, returning null on success; an empty
     * list writes nothing and succeeds.
     */
    public static String persistReleased(Context context, List<ResourceRecord> resources) throws JSONException {
        if (resources.isEmpty()) {
            return null;
        }
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .edit();
        long now = System.currentTimeMillis();
        for (ResourceRecord resource : resources) {
            String serialized = serializeResource(ResourceRecord.copy(resource, "cleanup_pending", 0L, now, 0, null, 0x5F7));
            editor.putString(resourceKey(resource.handle), serialized);
        }
        return editor.commit() ? null : "SHARE_RESOURCE_CLEANUP_DEBT_PERSIST_FAILED";
    }

    /**
     * Keeps the record cleanup_pending, stamps the error and the time, and raises the attempt
     * count. The count stops at Integer.MAX_VALUE instead of wrapping, so 2147483647 stays
     * 2147483647.
     */
    public static void markCleanupFailed(Context context, ResourceRecord resource, String error) throws JSONException {
        long now = System.currentTimeMillis();
        int attempts = resource.cleanupAttempts;
        attempts = attempts != Integer.MAX_VALUE ? attempts + 1 : Integer.MAX_VALUE;
        // the last argument marks the fields that keep the record's own value
        persistResource(context, ResourceRecord.copy(resource, "cleanup_pending", 0L, now, attempts, error, 0x1F7));
    }

    /**
     * Overwrites the record under its handle's key and returns commit's result instead of
     * throwing.
     */
    public static boolean persistResource(Context context, ResourceRecord resource) throws JSONException {
        return context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(resourceKey(resource.handle), serializeResource(resource)).commit();
    }

    /**
     * Creates a ledger record for a described resource the ledger lacks, or returns null when it
     * cannot claim it. Only a private spool for which hasCompleteFile returns true qualifies, and
     * an existing runtime handle must already be this share's encrypted share. If the handle store
     * lacks the handle, markShareSpool registers it for this share before the record is written.
     */
    public static ResourceRecord adoptDescriptor(Context context, ShareDescriptor share, ResourceDescriptor descriptor, String state) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, JSONException {
        String handle = descriptor.uriHandle;
        if (!descriptor.storage.equals("private_spool")
                || !ShareFileSpool.hasCompleteFile(context, handle)) {
            return null;
        }
        if (GalnerioRuntimeHandleStore.hasHandle(context, handle)) {
            if (!GalnerioRuntimeHandleStore.isEncryptedShare(context, handle, share.shareId)) {
                return null;
            }
        } else {
            GalnerioRuntimeHandleStore.markShareSpool(context, handle, share.shareId);
        }
        // The reservation is the measured plaintext size rather than createPendingResource's fixed
        // 64 MiB, and the record carries no source fingerprint.
        long reservedBytes = ShareFileSpool.measurePlaintextSize(context, handle);
        long now = System.currentTimeMillis();
        ResourceRecord resource = new ResourceRecord(
                handle,
                share.shareId,
                descriptor.storage,
                state,
                null,
                0,
                reservedBytes,
                null,
                now,
                now,
                0,
                null);
        checkEntryLimit(context);
        if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().putString(resourceKey(handle), serializeResource(resource)).commit()) {
            throw new IllegalStateException("SHARE_RESOURCE_LEDGER_WRITE_FAILED");
        }
        return resource;
    }

    /**
     * Writes one ownership debt under the key for this share and handle, replacing any earlier
     * debt for the same pair. Only a new key is checked against the entry limit, and a failed
     * write throws.
     */
    public static void recordCleanupDebt(Context context, String shareId, ResourceDescriptor descriptor, String error) throws IOException, NoSuchAlgorithmException, JSONException {
        OwnershipDebt debt = newCleanupDebt(shareId, descriptor, error);
        String key = ownershipDebtKey(shareId, descriptor.uriHandle);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            checkEntryLimit(context);
        }
        if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().putString(key, serializeCleanupDebt(debt)).commit()) {
            throw new IllegalStateException("SHARE_RESOURCE_CLEANUP_DEBT_PERSIST_FAILED");
        }
    }

    /**
     * Builds a debt with attempts set to 1 and equal created and updated times; nothing is stored
     * until a caller writes it.
     */
    public static OwnershipDebt newCleanupDebt(String shareId, ResourceDescriptor descriptor, String error) {
        long now = System.currentTimeMillis();
        return new OwnershipDebt(1, now, now, descriptor.uriHandle, shareId, descriptor.storage, error);
    }

    /**
     * Parses and validates every stored ownership debt, then keeps those of the given share. A
     * malformed debt of any share throws, so one bad entry makes cleanupShare fail for every
     * share.
     */
    public static ArrayList<OwnershipDebt> loadOwnershipDebts(Context context, String shareId) throws JSONException {
        List<Map.Entry<String, ?>> serialized = new ArrayList<>();
        for (Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .getAll()
                .entrySet()) {
            if (entry.getKey().startsWith(CLEANUP_DEBT_PREFIX)) {
                serialized.add(entry);
            }
        }
        List<OwnershipDebt> result = new ArrayList<>(serialized.size());
        for (Map.Entry<String, ?> entry : serialized) {
            Object value = entry.getValue();
            String serializedDebt = value instanceof String ? (String) value : null;
            if (serializedDebt == null) throw new IllegalStateException("SHARE_RESOURCE_LEDGER_CORRUPT");
            JSONObject json = new JSONObject(serializedDebt);
            // Only version 1, the layout serializeCleanupDebt writes, is read.
            if (json.getInt("version") != 1) {
                throw new IllegalArgumentException("SHARE_RESOURCE_LEDGER_VERSION_UNSUPPORTED");
            }
            ResourceDescriptor descriptor = new ResourceDescriptor(json.getString("handle"), json.getString("storage"));
            String descriptorShareId = json.getString("share_id");
            // Reuses the descriptor rules, with status quarantined, to check share id, handle and
            // storage: a debt may keep the legacy_uri storage of a quarantined share's resource.
            validateDescriptors(Collections.singletonList(new ShareDescriptor(descriptorShareId, "quarantined", Collections.singletonList(descriptor))));
            String debtError = json.getString("error");
            long createdAt = json.getLong("created_at");
            long updatedAt = json.getLong("updated_at");
            int attempts = json.getInt("attempts");
            result.add(new OwnershipDebt(
                    attempts,
                    createdAt,
                    updatedAt,
                    descriptor.uriHandle,
                    descriptorShareId,
                    descriptor.storage,
                    debtError));
        }
        ArrayList<OwnershipDebt> filtered = new ArrayList<>();
        for (OwnershipDebt debt : result) {
            if (Objects.equals(debt.shareId, shareId)) {
                filtered.add(debt);
            }
        }
        return filtered;
    }

    /**
     * Writes or refreshes the legacy grant debt for a persisted_uri record and returns it. The
     * source fingerprint is sha256Hex of "persisted|<handle>|<encrypted URI or nothing>"; for
     * example, handle h with no stored URI hashes "persisted|h|". The debt key then hashes the
     * share id together with that fingerprint.
     */
    public static LegacyGrantDebt createLegacyGrant(Context context, ResourceRecord resource) throws IOException, NoSuchAlgorithmException, JSONException {
        String storage = resource.storage;
        String legacyUri = resource.uriEncrypted;
        String handle = resource.handle;
        if (!Objects.equals(storage, "persisted_uri")) {
            throw new IllegalStateException("SHARE_RESOURCE_STORAGE_INVALID");
        }
        StringBuilder keyMaterial = new StringBuilder()
                .append("persisted")
                .append('|')
                .append(handle)
                .append('|');
        keyMaterial.append(legacyUri == null ? "" : legacyUri);
        String fingerprint = sha256Hex(keyMaterial.toString());
        String key = legacyGrantKey(resource.shareId, fingerprint);
        String serializedExisting = context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).getString(key, null);
        LegacyGrantDebt existing = serializedExisting == null ? null : parseLegacyGrant(serializedExisting);
        if (existing == null) {
            checkEntryLimit(context);
        }
        // The encrypted URI comes from the existing debt, then from the record. Only when both
        // lack one is the runtime handle's URI resolved and encrypted.
        String encrypted = existing != null && existing.uriEncrypted != null ? existing.uriEncrypted : legacyUri;
        if (encrypted == null) {
            encrypted = protectUri(context, GalnerioRuntimeHandleStore.resolveUri(context, handle));
        }
        byte[] encryptedBytes = encrypted.getBytes(StandardCharsets.UTF_8);
        // Caps the encoded ciphertext at 32768 bytes, the same limit parseLegacyGrant applies on
        // read.
        if (encryptedBytes.length > 32 * 1024) {
            throw new IllegalArgumentException("SHARE_LEGACY_GRANT_URI_TOO_LARGE");
        }
        // Taken together, these two lines pick the existing debt's flags when that debt exists and
        // its flags are non-zero, and otherwise the record's flags.
        int requestedFlags = existing != null ? existing.grantFlags : resource.grantFlags;
        int flags = existing != null && requestedFlags != 0 ? requestedFlags : resource.grantFlags;
        // writable is true only when the runtime handle exists and canWrite allows writing.
        boolean writable = GalnerioRuntimeHandleStore.hasHandle(context, handle)
                && GalnerioRuntimeHandleStore.canWrite(context, handle);
        int combinedFlags = ShareFileSpool.accessMode(flags, writable);
        long now = System.currentTimeMillis();
        // createdAt is kept from an existing debt, while updatedAt is always the current time.
        LegacyGrantDebt debt = new LegacyGrantDebt(
                combinedFlags,
                existing != null ? existing.createdAt : now,
                now,
                resource.shareId,
                fingerprint,
                handle,
                encrypted);
        if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().putString(key, serializeLegacyGrant(debt)).commit()) {
            throw new IllegalStateException("SHARE_LEGACY_GRANT_DEBT_PERSIST_FAILED");
        }
        return debt;
    }

    /**
     * Snapshots the matching debts under one LOCK hold, then cleans each under its own hold. A
     * debt whose cleanup throws is reported as DEBT_CLEANUP_FAILED, and the loop moves on.
     */
    public static CleanupResult cleanupLegacyGrants(MigrationTracker tracker, Context context, String shareId, Set skipShareIds, int flags) throws JSONException {
        // Flag 2 drops the share filter so debts of every share are considered. Flag 4 replaces
        // the skip set with an empty set. Without flag 4, skipShareIds must be non-null because contains
        // is called on it.
        if ((flags & 2) != 0) shareId = null;
        if ((flags & 4) != 0) skipShareIds = Collections.emptySet();
        List<LegacyGrantDebt> debts;
        synchronized (LOCK) {
            List<LegacyGrantDebt> allDebts = legacyGrantDebts(context);
            debts = new ArrayList<>();
            for (LegacyGrantDebt debt : allDebts) {
                // A null shareId, which flag 2 forces, matches every share.
                if (shareId != null && !Objects.equals(debt.shareId, shareId)) {
                    continue;
                }
                String debtShareId = debt.shareId;
                if (!skipShareIds.contains(debtShareId)) {
                    debts.add(debt);
                }
            }
        }
        List<String> errors = new ArrayList<>();
        for (LegacyGrantDebt debt : debts) {
            String error;
            try {
                synchronized (LOCK) {
                    Context appContext = context.getApplicationContext();
                    error = cleanupLegacyGrant(appContext, debt);
                }
            } catch (Exception exception) {
                error = "SHARE_LEGACY_GRANT_DEBT_CLEANUP_FAILED";
            }
            if (error != null) {
                errors.add(error);
            }
        }
        return new CleanupResult(errors.isEmpty(), errors);
    }

    /**
     * Releases one debt's URI permission, removes its legacy runtime handle if that handle is
     * still present and owned, then deletes the debt. Returns null on success or the first error,
     * leaving the debt stored.
     */
    public static String cleanupLegacyGrant(Context context, LegacyGrantDebt debt) throws IOException, NoSuchAlgorithmException, JSONException {
        LegacyGrantDebt mutable = debt;
        // A debt without an encrypted URI, which is how every version 1 debt parses, is upgraded
        // first. Its legacy handle must exist and be this share's persisted share, and the
        // resolved URI is encrypted and stored back under the same key.
        if (mutable.uriEncrypted == null) {
            String legacyHandle = mutable.legacyHandle;
            if (legacyHandle == null) {
                return "SHARE_LEGACY_GRANT_DEBT_UNRECOVERABLE";
            }
            if (!GalnerioRuntimeHandleStore.hasHandle(context, legacyHandle)) {
                return "SHARE_LEGACY_GRANT_DEBT_UNRECOVERABLE";
            }
            if (!GalnerioRuntimeHandleStore.isPersistedShare(context, legacyHandle, mutable.shareId)) {
                return "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH";
            }
            String encrypted;
            try {
                Uri uri = GalnerioRuntimeHandleStore.resolveUri(context, legacyHandle);
                encrypted = protectUri(context, uri);
            } catch (Exception exception) {
                return "SHARE_LEGACY_GRANT_DEBT_UPGRADE_FAILED";
            }
            long now = System.currentTimeMillis();
            // The upgraded flags come from accessMode, applied to the debt's flags (0 for a
            // version 1 debt) and the handle's current write ability.
            int recoveredFlags = ShareFileSpool.accessMode(mutable.grantFlags, GalnerioRuntimeHandleStore.canWrite(context, legacyHandle));
            LegacyGrantDebt recovered = new LegacyGrantDebt(
                    recoveredFlags,
                    mutable.createdAt,
                    now,
                    mutable.shareId,
                    mutable.sourceFingerprint,
                    mutable.legacyHandle,
                    encrypted);
            if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().putString(legacyGrantKey(mutable.shareId, mutable.sourceFingerprint), serializeLegacyGrant(recovered)).commit()) {
                return "SHARE_LEGACY_GRANT_DEBT_UPGRADE_FAILED";
            }
            // From here on, the upgraded debt is used, so the release below can decrypt its URI.
            mutable = recovered;
        }
        String shareId = mutable.shareId;
        String releaseError = releaseLegacyGrant(context, mutable);
        if (releaseError != null) {
            return releaseError;
        }
        String legacyHandle = mutable.legacyHandle;
        // A legacy handle already gone from the handle store is not an error, but one that is
        // present and owned differently is.
        if (legacyHandle != null) {
            if (GalnerioRuntimeHandleStore.hasHandle(context, legacyHandle)) {
                if (!GalnerioRuntimeHandleStore.isPersistedShare(context, legacyHandle, shareId)) {
                    return "SHARE_RESOURCE_HANDLE_OWNER_MISMATCH";
                }
                if (!GalnerioRuntimeHandleStore.removeShareHandle(context, legacyHandle, shareId)) {
                    return "SHARE_RESOURCE_HANDLE_REMOVE_FAILED";
                }
            }
        }
        // Rebuilds the key from the share id and fingerprint, the same inputs used when the debt
        // was stored.
        if (!context.getApplicationContext().getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE).edit().remove(legacyGrantKey(shareId, mutable.sourceFingerprint)).commit()) {
            return "SHARE_LEGACY_GRANT_DEBT_REMOVE_FAILED";
        }
        return null;
    }

    /**
     * Decrypts the debt's URI and releases the persisted permissions the debt records, returning
     * null when none of those flags remain held. result starts as the release-failed code and is
     * cleared only on a confirmed outcome.
     */
    public static String releaseLegacyGrant(Context context, LegacyGrantDebt debt) {
        String result = "SHARE_RESOURCE_PERMISSION_RELEASE_FAILED";
        String encrypted = debt.uriEncrypted;
        int grantFlags = debt.grantFlags;
        if (encrypted == null) {
            return "SHARE_LEGACY_GRANT_DEBT_UNRECOVERABLE";
        }
        byte[] protectedUri;
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is reported here
            // as a decode failure.
            protectedUri = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (Exception exception) {
            return "SHARE_LEGACY_GRANT_URI_DECODE_FAILED";
        }
        try {
            byte[] serialized;
            try {
                serialized = GalnerioKeyStore.unprotect(context, protectedUri);
            } catch (Exception exception) {
                return "SHARE_LEGACY_GRANT_URI_DECRYPT_FAILED";
            }
            try {
                Uri uri = Uri.parse(new String(serialized, StandardCharsets.UTF_8));
                if (!Objects.equals(uri.getScheme(), "content")) {
                    return "SHARE_LEGACY_GRANT_URI_INVALID";
                }
                try {
                    // Only flags that are both recorded in the debt and still held are released.
                    // For example, debt flags 3 with only read still held give 3 & 1 = 1.
                    int expected = grantFlags(context, uri) & grantFlags;
                    if (expected != 0) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(uri, expected);
                        } catch (Throwable ignored) {
                            // A failed release shows in the query below.
                        }
                        // Success is decided by querying again rather than by the release call: if
                        // any recorded flag is still held, the failure code stays.
                        if ((grantFlags(context, uri) & grantFlags) == 0) {
                            result = null;
                        }
                    } else {
                        // None of the recorded flags is held any more, so there is nothing to
                        // release and the debt counts as released.
                        result = null;
                    }
                } catch (Exception exception) {
                    // the release counts as failed
                }
            } finally {
                // The decrypted URI bytes are zeroed on every path, including the early return for
                // an invalid scheme.
                Arrays.fill(serialized, (byte) 0);
            }
            return result;
        } finally {
            // The ciphertext buffer is zeroed as well, including when decryption fails.
            Arrays.fill(protectedUri, (byte) 0);
        }
    }

    /**
     * Parses every legacy grant debt; a non-string value, or an entry that parseLegacyGrant
     * rejects, throws for the whole list.
     */
    public static ArrayList<LegacyGrantDebt> legacyGrantDebts(Context context) throws JSONException {
        List<Map.Entry<String, ?>> serialized = new ArrayList<>();
        for (Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
                .getAll()
                .entrySet()) {
            if (entry.getKey().startsWith(LEGACY_GRANT_DEBT_PREFIX)) {
                serialized.add(entry);
            }
        }
        ArrayList<LegacyGrantDebt> result = new ArrayList<>(serialized.size());
        for (Map.Entry<String, ?> entry : serialized) {
            Object value = entry.getValue();
            String json = value instanceof String ? (String) value : null;
            if (json == null) throw new IllegalStateException("SHARE_RESOURCE_LEDGER_CORRUPT");
            result.add(parseLegacyGrant(json));
        }
        return result;
    }

    /**
     * Encrypts the content URI's text through the key store and returns it as single-line Base64.
     * A non-content URI throws before anything is encrypted.
     */
    public static String protectUri(Context context, Uri uri) {
        if (!Objects.equals(uri.getScheme(), "content")) {
            throw new IllegalArgumentException("SHARE_LEGACY_GRANT_URI_INVALID");
        }
        String serialized = uri.toString();
        byte[] bytes = serialized.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] protectedBytes = GalnerioKeyStore.protect(context, bytes);
            try {
                String encoded = Base64.encodeToString(protectedBytes, Base64.NO_WRAP);
                return encoded;
            } finally {
                // Both the plaintext and the ciphertext byte arrays are zeroed; the returned
                // Base64 string and the URI's own text are not.
                Arrays.fill(protectedBytes, (byte) 0);
            }
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Reads the app's persisted permissions for this exact URI and reduces them to the two grant
     * flags. Read gives FLAG_GRANT_READ_URI_PERMISSION (1), write gives
     * FLAG_GRANT_WRITE_URI_PERMISSION (2), both give 3, and no permission gives 0.
     */
    public static int grantFlags(Context context, Uri uri) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        List<UriPermission> filtered = new ArrayList<>();
        for (UriPermission permission : permissions) {
            if (Objects.equals(permission.getUri(), uri)) {
                filtered.add(permission);
            }
        }
        boolean hasRead = false;
        if (!filtered.isEmpty()) {
            for (UriPermission permission : filtered) {
                if (permission.isReadPermission()) {
                    hasRead = true;
                    break;
                }
            }
        }
        int flags = hasRead ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0;
        if (!filtered.isEmpty()) {
            for (UriPermission permission : filtered) {
                if (permission.isWritePermission()) {
                    flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    break;
                }
            }
        }
        // The mask keeps only the read and write bits, which are the only bits set above.
        return flags & 3;
    }

    /**
     * Writes the version 3 layout that parseResource reads. Null fields, such as a missing
     * encrypted URI or last error, are left out of the JSON by JSONObject.put.
     */
    public static String serializeResource(ResourceRecord resource) throws JSONException {
        JSONObject json = new JSONObject()
                .put("version", 3)
                .put("handle", resource.handle)
                .put("share_id", resource.shareId)
                .put("storage", resource.storage)
                .put("state", resource.state)
                .put("uri_encrypted", resource.uriEncrypted)
                .put("grant_flags", resource.grantFlags)
                .put("reserved_bytes", resource.reservedBytes)
                .put("source_fingerprint", resource.sourceFingerprint)
                .put("created_at", resource.createdAt)
                .put("updated_at", resource.updatedAt)
                .put("cleanup_attempts", resource.cleanupAttempts)
                .put("last_error", resource.lastError);
        String serialized = json.toString();
        return serialized;
    }

    /**
     * Parses and validates one resource record, accepting versions 1 to 3. A missing required
     * field or a failed rule throws, which makes getResources fail for the whole ledger.
     */
    public static ResourceRecord parseResource(String serialized) throws JSONException {
        JSONObject json = new JSONObject(serialized);
        int version = json.getInt("version");
        if (!ArraysKt.toSet(new Integer[] {1, 2, 3}).contains(version)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_LEDGER_VERSION_UNSUPPORTED");
        }
        String handle = json.getString("handle");
        String shareId = json.getString("share_id");
        String storage = json.getString("storage");
        String state = json.getString("state");
        if (!GalnerioRuntimeHandleStore.isValidHandle(handle)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_HANDLE_INVALID");
        }
        validateShareId(shareId);
        // Only these two storage kinds may appear in a record; legacy_uri is rejected here.
        if (!Objects.equals(storage, "persisted_uri") && !Objects.equals(storage, "private_spool")) {
            throw new IllegalArgumentException("SHARE_RESOURCE_STORAGE_INVALID");
        }
        // These five states are the only ones a record may hold; any other value makes the entry
        // unreadable.
        if (!ArraysKt.toSet(new String[] {"preparing", "ready", "enqueueing", "committed", "cleanup_pending"}).contains(state)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_STATE_INVALID");
        }
        // A version 1 record without reserved_bytes gets a default: 64 MiB for a private spool and
        // 0 for a persisted URI. In every other case the field is required.
        long reservedBytes = version == 1 && !json.has("reserved_bytes")
                ? (Objects.equals(storage, "private_spool") ? 0x4000000L : 0L)
                : json.getLong("reserved_bytes");
        // A persisted URI must reserve exactly 0 bytes, and a private spool from 0 to 0x4000000
        // bytes inclusive. So a spool of exactly 64 MiB passes, and one byte more throws.
        if ((Objects.equals(storage, "persisted_uri") && reservedBytes != 0L)
                || (Objects.equals(storage, "private_spool") && (0L > reservedBytes || reservedBytes >= 0x4000001L))) {
            throw new IllegalArgumentException("SHARE_RESOURCE_RESERVATION_INVALID");
        }
        // optString returns an empty string for a missing key and the text "null" for a JSON null.
        // Both become Java null here, and the same pattern repeats for the other optional strings.
        String sourceFingerprint = json.optString("source_fingerprint");
        if (StringsKt.isBlank(sourceFingerprint) || sourceFingerprint.equals("null")) {
            sourceFingerprint = null;
        }
        if ((sourceFingerprint != null) && !FINGERPRINT_PATTERN.matches(sourceFingerprint)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_FINGERPRINT_INVALID");
        }
        String encrypted = json.optString("uri_encrypted");
        if (StringsKt.isBlank(encrypted) || encrypted.equals("null")) {
            encrypted = null;
        }
        // Missing grant flags and cleanup attempts default to 0, while created_at and updated_at
        // are required.
        int grantFlags = json.optInt("grant_flags", 0);
        long createdAt = json.getLong("created_at");
        long updatedAt = json.getLong("updated_at");
        int cleanupAttempts = json.optInt("cleanup_attempts", 0);
        String lastError = json.optString("last_error");
        if (StringsKt.isBlank(lastError) || lastError.equals("null")) {
            lastError = null;
        }
        return new ResourceRecord(
                handle,
                shareId,
                storage,
                state,
                encrypted,
                grantFlags,
                reservedBytes,
                sourceFingerprint,
                createdAt,
                updatedAt,
                cleanupAttempts,
                lastError);
    }

    /**
     * Writes the version 2 layout, so any debt rewritten through this method is stored as version
     * 2.
     */
    public static String serializeLegacyGrant(LegacyGrantDebt debt) throws JSONException {
        JSONObject json = new JSONObject()
                .put("version", 2)
                .put("share_id", debt.shareId)
                .put("source_fingerprint", debt.sourceFingerprint)
                .put("legacy_handle", debt.legacyHandle)
                .put("uri_encrypted", debt.uriEncrypted)
                .put("grant_flags", debt.grantFlags)
                .put("created_at", debt.createdAt)
                .put("updated_at", debt.updatedAt);
        String serialized = json.toString();
        return serialized;
    }

    /**
     * Accepts versions 1 and 2. Version 1 entries carry no encrypted URI or flags, which parse as
     * null and 0; this makes cleanupLegacyGrant upgrade the debt first.
     */
    public static LegacyGrantDebt parseLegacyGrant(String serialized) throws JSONException {
        String uriEncrypted;
        int grantFlags;
        JSONObject json = new JSONObject(serialized);
        int version = json.getInt("version");
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("SHARE_RESOURCE_LEDGER_VERSION_UNSUPPORTED");
        }
        String shareId = json.getString("share_id");
        String sourceFingerprint = json.getString("source_fingerprint");
        String legacyHandle = json.optString("legacy_handle");
        if (StringsKt.isBlank(legacyHandle) || legacyHandle.equals("null")) {
            legacyHandle = null;
        }
        if (version == 2) {
            uriEncrypted = json.optString("uri_encrypted");
            if (StringsKt.isBlank(uriEncrypted) || uriEncrypted.equals("null")) {
                uriEncrypted = null;
            }
        } else {
            uriEncrypted = null;
        }
        if (version == 2) {
            grantFlags = json.optInt("grant_flags", 0);
        } else {
            grantFlags = 0;
        }
        // Share id and fingerprint are required in both versions, while a legacy handle is checked
        // only when present.
        validateShareId(shareId);
        if (!FINGERPRINT_PATTERN.matches(sourceFingerprint)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_FINGERPRINT_INVALID");
        }
        if ((legacyHandle != null)) {
            if (!GalnerioRuntimeHandleStore.isValidHandle(legacyHandle)) {
                throw new IllegalArgumentException("SHARE_RESOURCE_HANDLE_INVALID");
            }
        }
        // The size and flag checks apply only when an encrypted URI is present, so version 1 debts
        // skip them.
        if (uriEncrypted != null) {
            byte[] encryptedBytes = uriEncrypted.getBytes(StandardCharsets.UTF_8);
            if (encryptedBytes.length > 32 * 1024) {
                throw new IllegalArgumentException("SHARE_LEGACY_GRANT_URI_TOO_LARGE");
            }
            // Flags must already have the form accessMode(flags, false) returns, which is how
            // migrateLegacyGrant stores them.
            if (grantFlags != ShareFileSpool.accessMode(grantFlags, false)) {
                throw new IllegalArgumentException("SHARE_LEGACY_GRANT_FLAGS_INVALID");
            }
        }
        return new LegacyGrantDebt(
                grantFlags,
                json.getLong("created_at"),
                json.getLong("updated_at"),
                shareId,
                sourceFingerprint,
                legacyHandle,
                uriEncrypted);
    }

    /**
     * Writes the version 1 layout that loadOwnershipDebts reads back.
     */
    public static String serializeCleanupDebt(OwnershipDebt debt) throws JSONException {
        JSONObject json = new JSONObject()
                .put("version", 1)
                .put("handle", debt.handle)
                .put("share_id", debt.shareId)
                .put("storage", debt.storage)
                .put("error", debt.error)
                .put("created_at", debt.createdAt)
                .put("updated_at", debt.updatedAt)
                .put("attempts", debt.attempts);
        String serialized = json.toString();
        return serialized;
    }
}
