/*
 * Validates JSON share descriptors and legacy migration batches into immutable lists, then
 * migrates each legacy source into private spool storage. parseShares and parseLegacyBatch walk
 * JSON arrays and reject unknown keys, missing or padded strings, bad ids and handles, oversized
 * arrays and duplicates, mostly by throwing IllegalArgumentException whose message is an
 * upper-case code. migrateLegacySources consumes parsed batches: it resolves each resource to a
 * content uri, fingerprints it and passes it to ShareFileSpool, sharing one ShareCancellation
 * across all batches. findErrorCode and toLegacyErrorCode turn a thrown exception chain back into
 * a single code.
 */
package share;

import android.content.Context;
import android.net.Uri;
import android.system.ErrnoException;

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
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LegacyShareMigration {

    /**
     * Share ids are 1 to 160 characters drawn from ASCII letters, digits, dot, underscore, colon
     * and hyphen, and the anchors make the whole string match.
     */
    public static final Regex shareIdPattern = new Regex("^[A-Za-z0-9._:-]{1,160}$");

    /**
     * Checks run in a fixed order and the first failure throws, so an unknown key is reported
     * before a bad id or status. Allowed status values are pending, cleanup_pending and
     * quarantined, and a share may hold at most 64 resources.
     */
    public static ShareDescriptor parseShare(JSONObject shareObject) throws JSONException {
        String[] strArr = {"share_id", "status", "resources"};
        Set allowedFields = ArraysKt.toSet(strArr);
        requireKnownFields(shareObject, allowedFields);
        String shareId = requireField("share_id", shareObject);
        if (!shareIdPattern.matches(shareId)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_SHARE_ID_INVALID");
        }
        String status = requireField("status", shareObject);
        String[] strArr2 = {"pending", "cleanup_pending", "quarantined"};
        if (!ArraysKt.toSet(strArr2).contains(status)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_STATUS_INVALID");
        }
        // getJSONArray throws JSONException if resources is absent or not an array, so this field
        // is required without going through requireField.
        JSONArray resourceArray = shareObject.getJSONArray("resources");
        List<ResourceDescriptor> descriptors = new ArrayList<>();
        if (resourceArray.length() > 64) {
            throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_LIMIT_EXCEEDED");
        }
        int length = resourceArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject resourceObject = resourceArray.getJSONObject(i);
            String[] strArr3 = {"uri_handle", "storage"};
            requireKnownFields(resourceObject, ArraysKt.toSet(strArr3));
            String uriHandle = requireField("uri_handle", resourceObject);
            if (!GalnerioRuntimeHandleStore.isValidHandle(uriHandle)) {
                throw new IllegalArgumentException("SHARE_RESOURCE_HANDLE_INVALID");
            }
            String storage = requireField("storage", resourceObject);
            String[] strArr4 = {"private_spool", "persisted_uri", "legacy_uri"};
            if (!ArraysKt.toSet(strArr4).contains(storage)) {
                throw new IllegalArgumentException("SHARE_RESOURCE_STORAGE_INVALID");
            }
            descriptors.add(new ResourceDescriptor(uriHandle, storage));
        }
        List<ResourceDescriptor> result = Collections.unmodifiableList(descriptors);
        // Duplicates are found by comparing set size with list size. For example, handles a, b, a
        // give a set of 2 against 3 entries.
        ArrayList uriHandles = new ArrayList(result.size());
        for (ResourceDescriptor resourceDescriptor : result) {
            uriHandles.add(resourceDescriptor.uriHandle);
        }
        // Every uri handle may appear only once per share
        if (CollectionsKt.toSet(uriHandles).size() != result.size()) {
            throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE");
        }
        return new ShareDescriptor(shareId, status, result);
    }

    /**
     * Parses at most 128 shares through parseShare, so any one bad share aborts the whole array.
     * Share ids must be unique across shares, but uri handles are only checked for duplicates
     * within each share.
     */
    public static List<ShareDescriptor> parseShares(JSONArray shareArray) throws JSONException {
        List<ShareDescriptor> shares = new ArrayList<>();
        if (shareArray.length() > 128) {
            throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_LIMIT_EXCEEDED");
        }
        int length = shareArray.length();
        for (int i = 0; i < length; i++) {
            shares.add(parseShare(shareArray.getJSONObject(i)));
        }
        List<ShareDescriptor> result = Collections.unmodifiableList(shares);
        ArrayList shareIds = new ArrayList(result.size());
        for (ShareDescriptor shareDescriptor : result) {
            shareIds.add(shareDescriptor.shareId);
        }
        // Every share id may appear only once
        if (CollectionsKt.toSet(shareIds).size() != result.size()) {
            throw new IllegalArgumentException("SHARE_RESOURCE_DESCRIPTOR_DUPLICATE");
        }
        return result;
    }

    // Looks through the exception and up to seven of its causes for a message that starts with an error code.
    public static String findErrorCode(String fallback, Throwable error) {
        // Each pass takes the text before the first colon, or the whole message if there is none.
        // The code is accepted only if it is 3 to 97 characters of upper-case letters, digits and
        // underscores, starting with a letter. For example, "SHARE_FILE_OPEN_FAILED: x" yields
        // SHARE_FILE_OPEN_FAILED, while "io error" fails and the cause is tried next.
        for (int i = 0; i < 8; i++) {
            String code = null;
            String message = error != null ? error.getMessage() : null;
            if (message != null) {
                code = StringsKt.substringBefore(message, ':', message);
                if (!Pattern.compile("^[A-Z][A-Z0-9_]{2,96}$", 0).matcher(code).matches()) {
                    code = null;
                }
            }
            if (code != null) {
                return code;
            }
            // A null cause leaves error null, so the remaining passes find nothing and the
            // fallback is returned. A cyclic cause chain is still bounded by the eight passes.
            error = error != null ? error.getCause() : null;
        }
        return fallback;
    }

    /**
     * Only rejects extra keys; absent keys are caught by requireField or getJSONArray.
     */
    public static void requireKnownFields(JSONObject json, Set allowedFields) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            if (!allowedFields.contains(keys.next())) {
                throw new IllegalArgumentException("SHARE_RESOURCE_FIELD_INVALID");
            }
        }
    }

    // Returns a required string field; empty, padded or NUL-containing values are rejected.
    public static String requireField(String key, JSONObject json) throws JSONException {
        // An explicit JSON null counts as missing, so it yields FIELD_REQUIRED rather than
        // FIELD_INVALID.
        if (!json.has(key) || json.isNull(key)) {
            throw new IllegalArgumentException("SHARE_RESOURCE_FIELD_REQUIRED");
        }
        String value = json.getString(key);
        // "Padded" means any characters Kotlin's trim removes, so " a" or "a\t" fails.
        if (value.length() <= 0 || !value.equals(StringsKt.trim(value).toString()) || value.indexOf((char) 0) >= 0) {
            throw new IllegalArgumentException("SHARE_RESOURCE_FIELD_INVALID");
        }
        return value;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and formats the digest as 64 lowercase hex digits. The
     * positive BigInteger plus %064x left-pads, so a digest with leading zero bytes keeps its full
     * width.
     */
    public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(bytes);
            return String.format("%064x", new BigInteger(1, digest));
        } finally {
            // Zeroes the temporary byte copy even when hashing throws.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Works through batches in order, and through the resources of each batch in order. The first
     * failure stops everything, leaving earlier resources already migrated. Cancellation is
     * checked before each resource, and the deadline is cancelled in the finally block on every
     * outcome.
     */
    public static void migrateLegacySources(Context context, List<LegacyMigrationBatch> batches) throws ErrnoException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, JSONException {
        ShareCancellation shareCancellation = new ShareCancellation();
        try {
            for (LegacyMigrationBatch legacyMigrationBatch : batches) {
                // endOperation runs for the same share id on both paths: the catch calls it and
                // rethrows, and the normal path calls it after the loop.
                MigrationTracker.INSTANCE.beginOperation(legacyMigrationBatch.shareId);
                try {
                    Iterator it = legacyMigrationBatch.resources.iterator();
                    while (it.hasNext()) {
                        LegacyMigrationResource legacyMigrationResource = (LegacyMigrationResource) it.next();
                        shareCancellation.throwIfCancelled();
                        String legacyUri = legacyMigrationResource.legacyUri;
                        String legacyHandle = legacyMigrationResource.legacyHandle;
                        // source prefers legacyUri and falls back to legacyHandle.
                        // parseLegacyBatch guarantees exactly one of them is set, so the null
                        // checks only fire for batches not built by it.
                        String source;
                        if (legacyUri == null) {
                            if (legacyHandle == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            source = legacyHandle;
                        } else {
                            source = legacyUri;
                        }
                        Uri uri = legacyUri != null ? Uri.parse(legacyUri) : null;
                        if (uri == null) {
                            if (legacyHandle == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            // A handle-only resource is resolved to a uri here, and the scheme
                            // check below applies to that resolved uri too. A null scheme also
                            // fails that check.
                            uri = GalnerioRuntimeHandleStore.resolveUri(context, legacyHandle);
                        }
                        if (!Objects.equals(uri.getScheme(), "content")) {
                            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SOURCE_INVALID");
                        }
                        // Fingerprint of the legacy source: its storage kind and source, NUL-separated
                        String fingerprint = sha256Hex(legacyMigrationResource.legacyStorage + (char) 0 + source);
                        // The fingerprint hashes the storage kind with the raw source text. The
                        // same source listed as persisted_uri and as transient_uri therefore gets
                        // different fingerprints, as do a uri and a handle that point to one
                        // document.
                        String shareId = legacyMigrationBatch.shareId;
                        ShareFileSpool.migrateLegacy(context, uri, shareId, legacyMigrationResource.uriHandle, fingerprint, shareCancellation);
                        // Only persisted_uri resources given as a legacy_uri reach
                        // migrateLegacyGrant; handle-based and transient_uri resources are only
                        // spooled.
                        if (legacyMigrationResource.legacyStorage.equals("persisted_uri") && legacyMigrationResource.legacyUri != null) {
                            MigrationTracker.migrateLegacyGrant(context, shareId, fingerprint, uri);
                        }
                    }
                } catch (Throwable th) {
                    MigrationTracker.INSTANCE.endOperation(legacyMigrationBatch.shareId);
                    throw th;
                }
                MigrationTracker.INSTANCE.endOperation(legacyMigrationBatch.shareId);
            }
        } finally {
            shareCancellation.cancelDeadline();
        }
    }

    /**
     * Validates at most 128 batches, each with 1 to 64 resources, and returns immutable lists.
     * seenHandles spans every batch, so a uri_handle repeated anywhere in the array conflicts,
     * which is stricter than parseShares.
     */
    public static List<LegacyMigrationBatch> parseLegacyBatch(JSONArray batchArray) throws JSONException {
        if (batchArray.length() > 128) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_BATCH_LIMIT");
        }
        LinkedHashSet seenHandles = new LinkedHashSet();
        List<LegacyMigrationBatch> batches = new ArrayList<>();
        int length = batchArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject batchObject = batchArray.getJSONObject(i);
            String[] strArr = {"share_id", "resources"};
            requireKnownFields(batchObject, ArraysKt.toSet(strArr));
            String shareId = requireField("share_id", batchObject);
            if (!shareIdPattern.matches(shareId)) {
                throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SHARE_ID_INVALID");
            }
            JSONArray resources = batchObject.getJSONArray("resources");
            if (1 > resources.length() || resources.length() >= 65) {
                throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_RESOURCE_LIMIT");
            }
            List<LegacyMigrationResource> resourceList = new ArrayList<>();
            int resourceCount = resources.length();
            for (int k = 0; k < resourceCount; k++) {
                JSONObject resourceObject = resources.getJSONObject(k);
                String[] strArr2 = {"uri_handle", "legacy_uri", "legacy_handle", "legacy_storage", "target_storage"};
                requireKnownFields(resourceObject, ArraysKt.toSet(strArr2));
                String uriHandle = requireField("uri_handle", resourceObject);
                if (!GalnerioRuntimeHandleStore.isValidHandle(uriHandle)) {
                    throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_HANDLE_INVALID");
                }
                // add returns false for a handle already seen in this batch or an earlier one.
                if (!seenHandles.add(uriHandle)) {
                    throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_HANDLE_CONFLICT");
                }
                // An absent key and an explicit null both mean "not given"; a present value must
                // still pass requireField.
                String legacyUri = (!resourceObject.has("legacy_uri") || resourceObject.isNull("legacy_uri")) ? null : requireField("legacy_uri", resourceObject);
                String legacyHandle = (!resourceObject.has("legacy_handle") || resourceObject.isNull("legacy_handle")) ? null : requireField("legacy_handle", resourceObject);
                // Exactly one of legacy_uri and legacy_handle must be given
                if ((legacyUri == null) == (legacyHandle == null)) {
                    throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SOURCE_INVALID");
                }
                if (legacyUri != null) {
                    // The limit counts UTF-8 bytes, not characters. For example, 6000 three-byte
                    // characters make 18000 bytes and are rejected.
                    byte[] bytes = legacyUri.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > 16384) {
                        throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SOURCE_INVALID");
                    }
                    if (!Objects.equals(Uri.parse(legacyUri).getScheme(), "content")) {
                        throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SOURCE_INVALID");
                    }
                }
                if (legacyHandle != null) {
                    if (!GalnerioRuntimeHandleStore.isValidHandle(legacyHandle)) {
                        throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_SOURCE_INVALID");
                    }
                }
                String legacyStorage = requireField("legacy_storage", resourceObject);
                // legacy_storage allows persisted_uri or transient_uri, and target_storage allows
                // only private_spool. Both failures report the same code.
                if (!legacyStorage.equals("persisted_uri") && !legacyStorage.equals("transient_uri")) {
                    throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_STORAGE_INVALID");
                }
                String targetStorage = requireField("target_storage", resourceObject);
                if (!targetStorage.equals("private_spool")) {
                    throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_STORAGE_INVALID");
                }
                resourceList.add(new LegacyMigrationResource(uriHandle, legacyUri, legacyHandle, legacyStorage, targetStorage));
            }
            batches.add(new LegacyMigrationBatch(shareId, Collections.unmodifiableList(resourceList)));
        }
        List<LegacyMigrationBatch> result = Collections.unmodifiableList(batches);
        ArrayList shareIds = new ArrayList(result.size());
        for (LegacyMigrationBatch legacyMigrationBatch : result) {
            shareIds.add(legacyMigrationBatch.shareId);
        }
        // The duplicate share id check runs only after every resource is parsed, so a resource
        // error in a later batch is reported instead of the duplicate.
        if (CollectionsKt.toSet(shareIds).size() != result.size()) {
            throw new IllegalArgumentException("SHARE_LEGACY_MIGRATION_BATCH_CONFLICT");
        }
        return result;
    }

    // Maps the error code found in an exception chain to a legacy-migration error code.
    public static String toLegacyErrorCode(Throwable th) {
        // With an empty fallback, a chain carrying no code reaches the default branch and becomes
        // SHARE_LEGACY_MIGRATION_STORAGE_RETRYABLE.
        String errorCode = findErrorCode("", th);
        if (!errorCode.startsWith("SHARE_LEGACY_")) {
            // Handle and file-open failures map to a retryable unavailable code, and the deadline
            // to a retryable deadline code. Size failures map to SHARE_LEGACY_RESOURCE_TOO_LARGE.
            // Anything else, including SHARE_RESOURCE_ parse codes, maps to the retryable storage
            // code.
            switch (errorCode) {
                case "URI_HANDLE_NOT_URI_BACKED":
                case "URI_HANDLE_SCHEME_INVALID":
                case "URI_HANDLE_UNKNOWN":
                case "SHARE_FILE_OPEN_FAILED":
                    return "SHARE_LEGACY_SOURCE_UNAVAILABLE_RETRYABLE";
                case "SHARE_PREPARATION_DEADLINE_EXCEEDED":
                    return "SHARE_LEGACY_MIGRATION_DEADLINE_RETRYABLE";
                case "SHARE_RESOURCE_SPOOL_FILE_TOO_LARGE":
                case "SHARE_FILE_TOO_LARGE":
                    return "SHARE_LEGACY_RESOURCE_TOO_LARGE";
                default:
                    return "SHARE_LEGACY_MIGRATION_STORAGE_RETRYABLE";
            }
        }
        return errorCode;
    }
}
