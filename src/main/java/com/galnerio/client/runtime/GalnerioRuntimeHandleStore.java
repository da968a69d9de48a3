/*
 * Maps opaque handles to content or file URIs, storing the URI itself only in encrypted, Base64
 * form. createHandle derives a handle from a hash of the URI and kind, and storeHandle writes the
 * entry. resolveUri decrypts the URI and moves older plain-text entries to encrypted form when it
 * first reads them. Share handles carry a purpose of "share" and an owning share id, and are
 * backed either by a URI or by an encrypted spool entry that markShareSpool sets.
 * purgeShareHandles walks every share handle, deletes its spool file or releases its persisted URI
 * grant, and then removes its keys.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import share.ShareFileSpool;

/**
 * Keeps runtime handles in the private "galnerio_runtime_handles" preferences, with one key per
 * field named handle + field suffix. Most accessors throw URI_HANDLE_INVALID for a malformed
 * handle, while the share checks return false instead.
 */
public final class GalnerioRuntimeHandleStore {

    /**
     * Accepts only the form createHandle produces, "rt_" followed by 32 lowercase hex digits, so
     * uppercase or shorter ids are rejected.
     */
    public static final Regex handlePattern;
    /**
     * Kinds accepted by createHandle and storeHandle are "file" and "dir". markShareSpool writes
     * "file" directly and skips this check.
     */
    public static final Set validKinds;
    public static final GalnerioRuntimeHandleStore INSTANCE;

    /**
     * A missing flag reads as false, so an unknown but well-formed handle reports no write access
     * instead of failing.
     */
    public static boolean canWrite(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        return context.getSharedPreferences("galnerio_runtime_handles", 0).getBoolean(handle.concat(":can_write"), false);
    }

    /**
     * A handle counts as present when its kind, storage or encrypted URI key exists. An entry
     * holding only a plain ":uri" key reports false.
     */
    public static boolean hasHandle(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
        return sharedPreferences.contains(handle.concat(":kind")) || sharedPreferences.contains(handle.concat(":storage")) || sharedPreferences.contains(handle.concat(":uri_encrypted"));
    }

    /**
     * A missing flag reads as false. storeHandle can only raise this flag, and markShareSpool
     * always sets it true.
     */
    public static boolean isPersisted(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        return context.getSharedPreferences("galnerio_runtime_handles", 0).getBoolean(handle.concat(":persisted"), false);
    }

    /**
     * True only when all four hold: purpose is "share", the stored owner equals shareId, storage
     * is "uri" (a missing storage key counts as "uri"), and persisted is true. A malformed handle
     * or blank id gives false instead of throwing.
     */
    public static boolean isPersistedShare(Context context, String handle, String shareId) {
        if (isValidHandle(handle) && !StringsKt.isBlank(shareId)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
            if (Objects.equals(sharedPreferences.getString(handle.concat(":purpose"), null), "share") && Objects.equals(sharedPreferences.getString(handle.concat(":share_id"), null), shareId) && Objects.equals(sharedPreferences.getString(handle.concat(":storage"), "uri"), "uri") && sharedPreferences.getBoolean(handle.concat(":persisted"), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches spool-backed shares instead: storage must be "encrypted_share_spool", and the
     * persisted flag is not read.
     */
    public static boolean isEncryptedShare(Context context, String handle, String shareId) {
        if (isValidHandle(handle) && !StringsKt.isBlank(shareId)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
            if (Objects.equals(sharedPreferences.getString(handle.concat(":purpose"), null), "share") && Objects.equals(sharedPreferences.getString(handle.concat(":share_id"), null), shareId) && Objects.equals(sharedPreferences.getString(handle.concat(":storage"), "uri"), "encrypted_share_spool")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no kind key exists; no default applies here, unlike resolveUri, which
     * falls back to "file".
     */
    public static String getKind(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        return context.getSharedPreferences("galnerio_runtime_handles", 0).getString(handle.concat(":kind"), null);
    }

    /**
     * Only content and file schemes pass, and both the URI and the kind are checked before any
     * hashing.
     */
    public static String createHandle(Context context, Uri uri, String kind, boolean persisted, boolean canWrite) throws IOException, NoSuchAlgorithmException {
        if (!Objects.equals(uri.getScheme(), "content") && !Objects.equals(uri.getScheme(), "file")) {
            throw new IllegalArgumentException("URI_HANDLE_SCHEME_INVALID");
        }
        if (!validKinds.contains(kind)) {
            throw new IllegalArgumentException("URI_HANDLE_KIND_INVALID");
        }
        // The handle is deterministic: the URI string and kind are joined by "|". The same URI
        // under "file" and "dir" gives two handles, and a repeated call reaches the same entry.
        String identity = uri + "|" + kind;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = identity.getBytes(StandardCharsets.UTF_8);
        byte[] hash = digest.digest(bytes);
        // Each hash byte becomes two lowercase hex digits, with negative bytes formatted as
        // unsigned. Cutting the 64-digit digest to 32 digits keeps the first 16 bytes, giving a
        // 35-character handle that matches handlePattern.
        String handle = "rt_".concat(StringsKt.take(ArraysKt.joinToString(hash, "", "", "", -1, "...", b -> String.format("%02x", b)), 32));
        // shareId is null here, so creating a handle again for a URI that was a share clears its
        // purpose and owner. Its persisted and can_write flags can only widen.
        storeHandle(context, handle, uri, kind, persisted, canWrite, null);
        return handle;
    }

    /**
     * Removes every handle whose purpose is "share". Spool files are deleted, persisted URI grants
     * are released, and then the entry is removed. Any Throwable stops the purge and is returned
     * as a kotlin.Result failure (ResultKt.createFailure) rather than thrown. Handles processed
     * before the failure stay removed. Success returns Unit.INSTANCE.
     */
    public static Object purgeShareHandles(Context context) {
        List<UriPermission> remaining;
        Object result;
        try {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("galnerio_runtime_handles", 0);
            Map all = sharedPreferences.getAll();
            // Keeps only keys ending in ":purpose" whose value is exactly "share"; other handles
            // and other fields are left untouched.
            LinkedHashMap map = new LinkedHashMap();
            Iterator iterator = all.entrySet().iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                String key = (String) ((Map.Entry) next).getKey();
                Object value = ((Map.Entry) next).getValue();
                if (key.endsWith(":purpose") && Objects.equals(value, "share")) {
                    map.put(((Map.Entry) next).getKey(), ((Map.Entry) next).getValue());
                }
            }
            Iterable iterable = map.keySet();
            ArrayList list = new ArrayList(map.size());
            Iterator iterator2 = iterable.iterator();
            while (iterator2.hasNext()) {
                // Stripping the suffix turns "rt_<hex>:purpose" back into the bare handle used for
                // every later lookup.
                list.add(StringsKt.removeSuffix((String) iterator2.next(), ":purpose"));
            }
            // The loop runs over a copy while removeShareHandle deletes keys. A purpose key with a
            // malformed prefix stops the whole purge.
            for (String handle : new ArrayList<String>(list)) {
                if (!isValidHandle(handle)) {
                    throw new IllegalStateException("SHARE_RESOURCE_HANDLE_INVALID");
                }
                String shareIdKey = handle + ":share_id";
                String shareId = null;
                String shareIdValue = sharedPreferences.getString(shareIdKey, null);
                // Only a non-blank owner id reaches the cleanup; a missing or blank one falls
                // through to the OWNER_MISSING throw below.
                if (shareIdValue != null) {
                    if (!StringsKt.isBlank(shareIdValue)) {
                        shareId = shareIdValue;
                    }
                    if (shareId != null) {
                        // A spool entry must be deleted through ShareFileSpool with success
                        // reported. Any storage value other than the spool or "uri" aborts the
                        // purge.
                        String storage = getStorage(applicationContext, handle);
                        if (storage.equals("encrypted_share_spool")) {
                            if (!ShareFileSpool.deleteResource(applicationContext, handle)) {
                                throw new IllegalStateException("SHARE_RESOURCE_SPOOL_DELETE_FAILED");
                            }
                        } else {
                            if (!storage.equals("uri")) {
                                throw new IllegalStateException("SHARE_RESOURCE_STORAGE_INVALID");
                            }
                            // Only persisted URI handles hold a grant to release; a non-persisted
                            // one goes straight to key removal.
                            if (isPersisted(applicationContext, handle)) {
                                // resolveUri may first rewrite a plain-text entry into encrypted
                                // form; the entry is removed shortly after.
                                Uri uri = resolveUri(applicationContext, handle);
                                Iterable persistedUriPermissions = applicationContext.getContentResolver().getPersistedUriPermissions();
                                ArrayList matching = new ArrayList();
                                for (Object element : persistedUriPermissions) {
                                    Object elementRef;
                                    Object elementCopy = elementRef = element;
                                    if (Objects.equals(((UriPermission) elementRef).getUri(), uri)) {
                                        matching.add(elementCopy);
                                    }
                                }
                                // Builds the release mode from the matching grants: read adds 1
                                // and write adds 2, the read and write grant flag values. Example:
                                // one read-only grant gives 1, read plus write gives 3, and no
                                // match gives 0, so nothing is released.
                                int size = matching.size();
                                int flags2 = 0;
                                int index = 0;
                                while (index < size) {
                                    Object item = matching.get(index);
                                    index++;
                                    UriPermission permission = (UriPermission) item;
                                    if (permission.isReadPermission()) {
                                        flags2 |= 1;
                                    }
                                    if (permission.isWritePermission()) {
                                        flags2 |= 2;
                                    }
                                }
                                if (flags2 != 0) {
                                    applicationContext.getContentResolver().releasePersistableUriPermission(uri, flags2);
                                }
                                // Grants are read again after the release. Any read or write grant
                                // still left on the same URI counts as a failure.
                                remaining = applicationContext.getContentResolver().getPersistedUriPermissions();
                                if (!remaining.isEmpty()) {
                                    for (UriPermission permission : remaining) {
                                        if (Objects.equals(permission.getUri(), uri) && (permission.isReadPermission() || permission.isWritePermission())) {
                                            throw new IllegalStateException("SHARE_RESOURCE_PERMISSION_RELEASE_FAILED");
                                        }
                                    }
                                }
                            }
                        }
                        // Removal checks again that purpose and owner match. A mismatch or a
                        // failed commit aborts the purge.
                        if (!removeShareHandle(applicationContext, handle, shareId)) {
                            throw new IllegalStateException("SHARE_RESOURCE_HANDLE_REMOVE_FAILED");
                        }
                        // Skips the shared OWNER_MISSING throw, which runs only when the owner id
                        // is absent or blank.
                        continue;
                    }
                }
                throw new IllegalStateException("SHARE_RESOURCE_HANDLE_OWNER_MISSING");
            }
            // A last scan confirms no "share" purpose key remains. If one does, the purge fails,
            // although handles removed earlier stay removed.
            Map allAfter = sharedPreferences.getAll();
            if (!allAfter.isEmpty()) {
                Iterator<Map.Entry<String, ?>> postCheckIterator = allAfter.entrySet().iterator();
                while (postCheckIterator.hasNext()) {
                    Map.Entry<String, ?> postCheckEntry = postCheckIterator.next();
                    String residualKey = postCheckEntry.getKey();
                    Object residualValue = postCheckEntry.getValue();
                    if (residualKey.endsWith(":purpose") && Objects.equals(residualValue, "share")) {
                        throw new IllegalStateException("SHARE_RESOURCE_HANDLE_PURGE_FAILED");
                    }
                }
            }
            result = Unit.INSTANCE;
            return result;
        } catch (Throwable purgeError) {
            return ResultKt.createFailure(purgeError);
        }
    }

    /**
     * Turns the handle into a spool-backed share in one commit. URI keys are dropped, kind is
     * forced to "file", storage becomes the spool, persisted is set true and can_write false. No
     * existing entry is required.
     */
    public static void markShareSpool(Context context, String handle, String shareId) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        if (StringsKt.isBlank(shareId)) {
            throw new IllegalArgumentException("URI_HANDLE_SHARE_ID_REQUIRED");
        }
        if (!context.getSharedPreferences("galnerio_runtime_handles", 0).edit().remove(handle.concat(":uri")).remove(handle.concat(":uri_encrypted")).putString(handle.concat(":kind"), "file").putString(handle.concat(":storage"), "encrypted_share_spool").putBoolean(handle.concat(":persisted"), true).putBoolean(handle.concat(":can_write"), false).putString(handle.concat(":purpose"), "share").putString(handle.concat(":share_id"), shareId).commit()) {
            throw new IllegalStateException("URI_HANDLE_PERSISTENCE_FAILED");
        }
    }

    /**
     * Removes all eight field keys in one commit, absent ones included, so an unknown handle also
     * succeeds. Returns the commit result and leaves spool files and URI grants untouched.
     */
    public static boolean removeHandle(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        return context.getSharedPreferences("galnerio_runtime_handles", 0).edit().remove(handle.concat(":uri")).remove(handle.concat(":uri_encrypted")).remove(handle.concat(":kind")).remove(handle.concat(":storage")).remove(handle.concat(":persisted")).remove(handle.concat(":can_write")).remove(handle.concat(":purpose")).remove(handle.concat(":share_id")).commit();
    }

    /**
     * Returns true with no write when hasHandle finds no kind, storage or encrypted URI key.
     * Otherwise it returns removeHandle's commit result.
     */
    public static boolean removeIfPresent(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        return !hasHandle(context, handle) || removeHandle(context, handle);
    }

    /**
     * An absent handle counts as already removed and returns true. A present one is removed only
     * when purpose is "share" and the owner matches; invalid input or a mismatch returns false and
     * keeps the keys.
     */
    public static boolean removeShareHandle(Context context, String handle, String shareId) {
        if (isValidHandle(handle) && !StringsKt.isBlank(shareId)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
            if (!hasHandle(context, handle)) {
                return true;
            }
            if (Objects.equals(sharedPreferences.getString(handle.concat(":purpose"), null), "share") && Objects.equals(sharedPreferences.getString(handle.concat(":share_id"), null), shareId)) {
                return removeHandle(context, handle);
            }
        }
        return false;
    }

    /**
     * A missing storage key reads as "uri", so entries that never recorded storage are treated as
     * URI-backed.
     */
    public static String getStorage(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        String string = context.getSharedPreferences("galnerio_runtime_handles", 0).getString(handle.concat(":storage"), "uri");
        if (string == null) {
            return "uri";
        }
        return string;
    }

    public static Uri resolveUri(Context context, String handle) {
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
        // Spool-backed handles have no URI to return and are rejected before any decryption.
        if (!getStorage(context, handle).equals("uri")) {
            throw new IllegalArgumentException("URI_HANDLE_NOT_URI_BACKED");
        }
        String string = sharedPreferences.getString(handle.concat(":uri_encrypted"), null);
        if (string != null) {
            // Flag 2 is Base64.NO_WRAP, the same flag storeHandle uses. The ciphertext and
            // plaintext arrays are zeroed in finally blocks, even when parsing throws.
            byte[] encrypted = Base64.decode(string, 2);
            try {
                byte[] plain = GalnerioKeyStore.unprotect(context, encrypted);
                try {
                    return parseUri(new String(plain, StandardCharsets.UTF_8));
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            } finally {
                Arrays.fill(encrypted, (byte) 0);
            }
        }

        // Legacy plain-text entry: re-store it in encrypted form.
        String uriValue = sharedPreferences.getString(handle.concat(":uri"), null);
        // With neither an encrypted nor a plain URI stored, the handle is unknown.
        if (uriValue == null) {
            throw new IllegalArgumentException("URI_HANDLE_UNKNOWN");
        }
        Uri uri = parseUri(uriValue);
        String kind = sharedPreferences.getString(handle.concat(":kind"), "file");
        // Stores the plain entry again in encrypted form, keeping its flags and owner id. A
        // missing kind becomes "file", while a stored kind outside validKinds makes storeHandle
        // throw. storeHandle also deletes the plain ":uri" key in the same commit.
        storeHandle(context, handle, uri, kind == null ? "file" : kind, sharedPreferences.getBoolean(handle.concat(":persisted"), false), sharedPreferences.getBoolean(handle.concat(":can_write"), false), sharedPreferences.getString(handle.concat(":share_id"), null));
        return uri;
    }

    /**
     * Whole-string match against handlePattern. For example, "rt_" plus 32 lowercase hex digits
     * passes, while 31 digits or uppercase fails.
     */
    public static boolean isValidHandle(String handle) {
        return handlePattern.matches(handle);
    }

    /**
     * The scheme check is the only gate here. A string with no scheme has a null scheme and is
     * rejected.
     */
    public static Uri parseUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        if (!Objects.equals(uri.getScheme(), "content") && !Objects.equals(uri.getScheme(), "file")) {
            throw new IllegalArgumentException("URI_HANDLE_SCHEME_INVALID");
        }
        return uri;
    }

    /**
     * A null shareId clears purpose and owner. A non-null one marks the entry as a share of that
     * owner and is not checked for blankness here.
     */
    public static void storeHandle(Context context, String handle, Uri uri, String kind, boolean persisted, boolean canWrite, String shareId) {
        String encoded;
        if (!isValidHandle(handle)) {
            throw new IllegalArgumentException("URI_HANDLE_INVALID");
        }
        if (!validKinds.contains(kind)) {
            throw new IllegalArgumentException("URI_HANDLE_KIND_INVALID");
        }
        boolean noWrite = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("galnerio_runtime_handles", 0);
        String uriString = uri.toString();
        byte[] bytes = uriString.getBytes(StandardCharsets.UTF_8);
        // The URI is encrypted before any preference is written, so a failure in
        // GalnerioKeyStore.protect leaves the stored entry unchanged. Both byte arrays are wiped
        // even when encoding throws.
        try {
            byte[] protectedBytes = GalnerioKeyStore.protect(context, bytes);
            try {
                encoded = Base64.encodeToString(protectedBytes, 2);
            } finally {
                Arrays.fill(protectedBytes, (byte) 0);
            }
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }

        // Flags only widen: a stored true survives a false argument. Example: stored can_write
        // true and canWrite false still write true. Only removeHandle and markShareSpool lower
        // them.
        boolean persistedNow = persisted || sharedPreferences.getBoolean(handle.concat(":persisted"), false);
        boolean writable = canWrite || sharedPreferences.getBoolean(handle.concat(":can_write"), false) ? true : noWrite;
        // Drops any plain ":uri" key and forces storage to "uri", replacing a spool marking, in
        // the same commit as the new ciphertext.
        SharedPreferences.Editor editor = sharedPreferences.edit().remove(handle.concat(":uri")).putString(handle.concat(":uri_encrypted"), encoded).putString(handle.concat(":kind"), kind).putString(handle.concat(":storage"), "uri").putBoolean(handle.concat(":persisted"), persistedNow).putBoolean(handle.concat(":can_write"), writable);
        if (shareId == null) {
            editor.remove(handle.concat(":purpose")).remove(handle.concat(":share_id"));
        } else {
            editor.putString(handle.concat(":purpose"), "share").putString(handle.concat(":share_id"), shareId);
        }
        // commit writes synchronously, and a false result is turned into an exception.
        if (editor.commit()) {
            return;
        }
        throw new IllegalStateException("URI_HANDLE_PERSISTENCE_FAILED");
    }

    static {
        Regex handlePattern2;
        INSTANCE = new GalnerioRuntimeHandleStore();
        // The pattern is anchored at both ends, so matches requires the whole handle to fit.
        handlePattern2 = new Regex("^rt_[0-9a-f]{32}$");
        handlePattern = handlePattern2;
        validKinds = ArraysKt.toSet(new String[]{"file", "dir"});
    }
}
