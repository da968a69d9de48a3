/*
 * Seals byte arrays with AES-256-GCM keys kept in the Android keystore, one key per protection
 * domain, and opens them again. protect, protectSentinel and protectWithDomain take the domain's
 * lock, create the domain key on first use and call encryptEnvelope, which emits an 11-byte
 * header, the 12-byte nonce and the ciphertext with its tag, authenticating the header and a
 * package-bound associated-data string. unprotect, unprotectSentinel and decryptEnvelope check
 * that layout through parseEnvelope and then decrypt under the same lock; unprotect also accepts
 * an older version 1 layout under the shared key. Failures surface as exceptions carrying fixed
 * code strings, and the share-resource entry points turn JSON input into calls on the migration
 * helpers and return a code string.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import share.LegacyShareMigration;
import share.MigrationTracker;

public final class GalnerioKeyStore {
    /**
     * The three public lock objects serialize keystore use per key alias; code elsewhere that
     * touches one of these aliases should hold the matching lock.
     */
    public static final Object CRASH_VAULT_LOCK = new Object();
    private static final String CRASH_VAULT_ALIAS = "galnerio.runtime.crash-vault.kek.v2";
    // Magic number that opens every envelope header.
    private static final int ENVELOPE_MAGIC = 1229015877;
    /**
     * Provider name used both to open the key store and to generate keys inside it.
     */
    private static final String KEYSTORE = "AndroidKeyStore";
    public static final Object MASTER_KEY_LOCK = new Object();
    private static final String MASTER_KEY_ALIAS = "galnerio.runtime.master-key.kek.v1";
    /**
     * Written as the fifth header byte by encryptEnvelope; parseEnvelope checks for the literal 2
     * rather than this constant, so both must change together.
     */
    private static final byte VERSION = 2;
    public static final Object SENTINEL_DELIVERY_LOCK = new Object();
    private static final String SENTINEL_DELIVERY_ALIAS = "galnerio.runtime.sentinel-delivery.kek.v1";

    static {
        try {
            System.loadLibrary("galnerio_runtime");
        } catch (Throwable throwable) {
            // Not fatal here: bootstrap's NATIVE_LOAD stage loads the library again and reports a
            // failure, and install() then fails with UnsatisfiedLinkError.
        }
    }

    public static final native boolean install(Context context);

    /**
     * Seals under the SHARED domain and master key; SHARED has deleteOnFailure false, so a failure
     * here never deletes the master key.
     */
    public static final byte[] protect(Context context, byte[] bArr) {
        return protectWithDomain(context, bArr, ProtectionDomain.SHARED);
    }

    public static final byte[] unprotect(Context context, byte[] bArr) {
        // Version 2 envelopes start with the top byte of ENVELOPE_MAGIC, so that byte must never be 1, or
        // version 2 input would be read as version 1. Empty input goes on to decryptEnvelope,
        // which rejects it as too short.
        if (bArr.length != 0) {
            byte version = bArr[0];
            // Version 1 layout: version byte, nonce length, 12-byte nonce, ciphertext; no associated data.
            if (version == 1) {
                // 30 is the smallest version 1 envelope: 1 version byte, 1 length byte, 12 nonce
                // bytes and the 16-byte GCM tag of empty plaintext. The upper bound is the same
                // 1048615 used for version 2.
                if (bArr.length < 30 || bArr.length > 1048615 || version != 1 || (bArr[1] & 255) != 12) {
                    throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
                }
                byte[] nonce = Arrays.copyOfRange(bArr, 2, 14);
                byte[] ciphertext = Arrays.copyOfRange(bArr, 14, bArr.length);
                byte[] plaintext;
                try {
                    // Takes the master key lock, as SHARED encryption does, so this path never
                    // interleaves with other key operations on the same alias.
                    synchronized (MASTER_KEY_LOCK) {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Mode 2 is Cipher.DECRYPT_MODE with a 128-bit tag; no associated data is
                        // added, so version 1 envelopes are bound to neither package nor domain.
                        cipher.init(2, loadAesKey(MASTER_KEY_ALIAS), new GCMParameterSpec(128, nonce));
                        plaintext = cipher.doFinal(ciphertext);
                    }
                } catch (Exception e) {
                    // A missing or invalidated key becomes PROTECTED_KEY_UNAVAILABLE; every other
                    // failure, a tag mismatch included, becomes PROTECTED_ENVELOPE_AUTH_FAILED.
                    if (isKeyInvalidated(e)) {
                        throw new IllegalStateException("PROTECTED_KEY_UNAVAILABLE");
                    }
                    throw new SecurityException("PROTECTED_ENVELOPE_AUTH_FAILED");
                } finally {
                    Arrays.fill(nonce, (byte) 0);
                    Arrays.fill(ciphertext, (byte) 0);
                }
                return plaintext;
            }
        }
        // Any first byte other than 1, and empty input, goes through the version 2 parser.
        return decryptEnvelope(context, bArr, ProtectionDomain.SHARED);
    }

    /**
     * Sealed with the sentinel-delivery key; if that key is found invalidated, protectWithDomain
     * deletes and recreates it, after which older sentinel envelopes no longer decrypt.
     */
    public static final byte[] protectSentinel(Context context, byte[] bArr) {
        return protectWithDomain(context, bArr, ProtectionDomain.SENTINEL_DELIVERY);
    }

    public static final byte[] unprotectSentinel(Context context, byte[] bArr) {
        return decryptEnvelope(context, bArr, ProtectionDomain.SENTINEL_DELIVERY);
    }

    /**
     * Deletes under the lock, then checks the alias again, so a delete that leaves the entry
     * behind still fails. Any exception, the recheck's included, is reported as
     * SENTINEL_DELIVERY_KEY_CLEAR_FAILED; an alias that was never present counts as success.
     */
    public static final void clearSentinelDeliveryKey(Context context) {
        try {
            synchronized (SENTINEL_DELIVERY_LOCK) {
                KeyStore keyStore = KeyStore.getInstance(GalnerioKeyStore.KEYSTORE);
                keyStore.load(null);
                if (keyStore.containsAlias("galnerio.runtime.sentinel-delivery.kek.v1")) {
                    keyStore.deleteEntry("galnerio.runtime.sentinel-delivery.kek.v1");
                }
                if (keyStore.containsAlias("galnerio.runtime.sentinel-delivery.kek.v1")) {
                    throw new IllegalStateException("SENTINEL_DELIVERY_KEY_CLEAR_FAILED");
                }
            }
        } catch (Exception unused) {
            throw new IllegalStateException("SENTINEL_DELIVERY_KEY_CLEAR_FAILED");
        }
    }

    /**
     * Same pattern for the crash-vault key; after it succeeds, decrypting an existing crash-vault
     * envelope fails with PROTECTED_KEY_UNAVAILABLE, and the next encryption generates a new key.
     */
    public static final void clearCrashVaultKey(Context context) {
        try {
            synchronized (CRASH_VAULT_LOCK) {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                keyStore.load(null);
                if (keyStore.containsAlias("galnerio.runtime.crash-vault.kek.v2")) {
                    keyStore.deleteEntry("galnerio.runtime.crash-vault.kek.v2");
                }
                if (keyStore.containsAlias("galnerio.runtime.crash-vault.kek.v2")) {
                    throw new IllegalStateException("CRASH_VAULT_KEY_CLEAR_FAILED");
                }
            }
        } catch (Exception unused) {
            throw new IllegalStateException("CRASH_VAULT_KEY_CLEAR_FAILED");
        }
    }

    /**
     * Parses str as a JSON array of share descriptors and hands them to MigrationTracker; any
     * throwable, malformed JSON included, is passed to LegacyShareMigration.findErrorCode together
     * with SHARE_RESOURCE_DESCRIPTOR_INVALID.
     */
    public static final String reconcile_share_resources(Context context, String str) {
        Context applicationContext = context.getApplicationContext();
        try {
            return MigrationTracker.INSTANCE.reconcileDescriptors(applicationContext.getApplicationContext(), LegacyShareMigration.parseShares(new JSONArray(str))).errorCode();
        } catch (Throwable th) {
            return LegacyShareMigration.findErrorCode("SHARE_RESOURCE_DESCRIPTOR_INVALID", th);
        }
    }

    /**
     * Single-descriptor counterpart: str must be one JSON object, parsed by parseShare and passed
     * to cleanupShare; failures are mapped the same way.
     */
    public static final String cleanup_share_resources(Context context, String str) {
        Context applicationContext = context.getApplicationContext();
        try {
            return MigrationTracker.INSTANCE.cleanupShare(applicationContext.getApplicationContext(), LegacyShareMigration.parseShare(new JSONObject(str))).errorCode();
        } catch (Throwable th) {
            return LegacyShareMigration.findErrorCode("SHARE_RESOURCE_DESCRIPTOR_INVALID", th);
        }
    }

    /**
     * Returns null once migrateLegacySources completes and an error code string otherwise.
     */
    public static final String migrate_share_resources(Context context, byte[] bArr) {
        Context applicationContext = context.getApplicationContext();
        // Payloads over 40 MiB (41943040 bytes) are rejected before any parsing. bArr is wiped on
        // every return path, this one and the error path included.
        if (bArr.length > 41943040) {
            Arrays.fill(bArr, (byte) 0);
            return "SHARE_LEGACY_MIGRATION_PAYLOAD_INVALID";
        }
        try {
            // The payload is decoded as UTF-8 and must be a JSON array; malformed input throws and
            // is mapped through toLegacyErrorCode.
            List parseLegacyBatch = LegacyShareMigration.parseLegacyBatch(new JSONArray(new String(bArr, StandardCharsets.UTF_8)));
            Context applicationContext2 = applicationContext.getApplicationContext();
            LegacyShareMigration.migrateLegacySources(applicationContext2, parseLegacyBatch);
            Arrays.fill(bArr, (byte) 0);
            return null;
        } catch (Throwable th) {
            try {
                return LegacyShareMigration.toLegacyErrorCode(th);
            } finally {
                Arrays.fill(bArr, (byte) 0);
            }
        }
    }

    /**
     * Decrypts a version 2 envelope for the given domain. Every parsing error, a domain mismatch
     * included, is rethrown as PROTECTED_ENVELOPE_INVALID, so callers cannot tell a wrong-domain
     * envelope from a corrupt one.
     */
    public static byte[] decryptEnvelope(Context context, byte[] bArr, ProtectionDomain protectionDomain) {
        ParsedEnvelope parseEnvelope;
        try {
            parseEnvelope = parseEnvelope(bArr, protectionDomain);
        } catch (Exception unused) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
        }
        Context applicationContext = context.getApplicationContext();
        // Rebuilt from the package name and the domain label; it must match encryption byte for
        // byte or the tag check fails.
        byte[] buildAssociatedData = buildAssociatedData(applicationContext, protectionDomain);
        try {
            // Picks the lock by ordinal: 0 (SHARED) uses MASTER_KEY_LOCK, 1 (CRASH_VAULT) uses
            // CRASH_VAULT_LOCK, anything else SENTINEL_DELIVERY_LOCK; reordering the enum
            // constants changes which lock guards which key.
            synchronized (protectionDomain.ordinal() == 0 ? MASTER_KEY_LOCK : protectionDomain.ordinal() == 1 ? CRASH_VAULT_LOCK : SENTINEL_DELIVERY_LOCK) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(2, loadAesKey(protectionDomain.keyAlias), new GCMParameterSpec(128, parseEnvelope.nonce));
                // Associated data goes in before the header, the order encryptEnvelope uses; GCM
                // authenticates them as one sequence, so swapping these calls breaks every
                // existing envelope.
                cipher.updateAAD(buildAssociatedData);
                cipher.updateAAD(parseEnvelope.header);
                byte[] doFinal = cipher.doFinal(parseEnvelope.ciphertext);
                return doFinal;
            }
        } catch (Exception e) {
            if (isKeyInvalidated(e)) {
                throw new IllegalStateException("PROTECTED_KEY_UNAVAILABLE");
            }
            throw new SecurityException("PROTECTED_ENVELOPE_AUTH_FAILED");
        } finally {
            // The parsed parts and associated data are wiped whether decryption succeeds or fails.
            Arrays.fill(parseEnvelope.header, (byte) 0);
            Arrays.fill(parseEnvelope.nonce, (byte) 0);
            Arrays.fill(parseEnvelope.ciphertext, (byte) 0);
            Arrays.fill(buildAssociatedData, (byte) 0);
        }
    }

    /**
     * Callers must hold the domain lock, as protectWithDomain does, because the lookup-or-generate
     * step below is not atomic on its own. An existing alias that is not an AES secret key raises
     * UnrecoverableKeyException instead of being replaced.
     */
    public static byte[] encryptEnvelope(Context context, byte[] bArr, ProtectionDomain protectionDomain) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey secretKey;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        String str = protectionDomain.keyAlias;
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        if (keyStore.containsAlias(str)) {
            Key key = keyStore.getKey(str, null);
            secretKey = (key instanceof SecretKey) && "AES".equalsIgnoreCase(key.getAlgorithm()) ? (SecretKey) key : null;
            if (secretKey == null) {
                throw new UnrecoverableKeyException("PROTECTED_KEY_UNAVAILABLE");
            }
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", KEYSTORE);
            // Purpose 3 is encrypt plus decrypt; randomized encryption makes the keystore choose
            // the nonce, which is why init gets no IV and the chosen one is read back with getIV.
            keyGenerator.init(new KeyGenParameterSpec.Builder(str, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build());
            SecretKey generateKey = keyGenerator.generateKey();
            secretKey = generateKey;
        }
        cipher.init(1, secretKey);
        byte[] iv = cipher.getIV();
        if (iv == null) {
            throw new IllegalStateException("PROTECTED_NONCE_UNAVAILABLE");
        }
        // The 12-byte GCM nonce is fixed in the header's nonce-length byte and checked by
        // parseEnvelope, so any other length is refused here.
        if (iv.length != 12) {
            throw new IllegalStateException("PROTECTED_NONCE_INVALID");
        }
        // GCM output is plaintext plus a 16-byte tag; for 100 bytes of plaintext this is 116, and
        // the envelope is 11 + 12 + 116 = 139 bytes.
        int length = bArr.length + 16;
        // Header: magic, version, domain tag, nonce length, ciphertext length.
        byte[] array = ByteBuffer.allocate(11).putInt(ENVELOPE_MAGIC).put(VERSION).put(protectionDomain.tag).put((byte) 12).putInt(length).array();
        byte[] buildAssociatedData = buildAssociatedData(context, protectionDomain);
        try {
            cipher.updateAAD(buildAssociatedData);
            cipher.updateAAD(array);
            byte[] doFinal = cipher.doFinal(bArr);
            try {
                // A length other than plaintext plus 16 would make parseEnvelope reject the
                // result, so it fails here instead of producing an unreadable envelope.
                if (doFinal.length != length) {
                    throw new IllegalStateException("PROTECTED_CIPHERTEXT_INVALID");
                }
                byte[] array2 = ByteBuffer.allocate(iv.length + 11 + doFinal.length).put(array).put(iv).put(doFinal).array();
                Arrays.fill(doFinal, (byte) 0);
                return array2;
            } catch (Throwable th) {
                Arrays.fill(doFinal, (byte) 0);
                throw th;
            }
        } finally {
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(array, (byte) 0);
            Arrays.fill(buildAssociatedData, (byte) 0);
        }
    }

    /**
     * Binds each envelope to the app's package name and the domain label; an envelope opened under
     * another package or label fails authentication. Returns a fresh array, which callers wipe
     * after use.
     */
    public static byte[] buildAssociatedData(Context context, ProtectionDomain protectionDomain) {
        byte[] bytes = ("galnerio.runtime.protected-envelope.v2|" + context.getPackageName() + "|" + protectionDomain.label).getBytes(StandardCharsets.UTF_8);
        return bytes;
    }

    /**
     * Loads only, never generates: a missing alias gives null from getKey and ends as
     * UnrecoverableKeyException, which isKeyInvalidated treats as key unavailable.
     */
    public static SecretKey loadAesKey(String str) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        Key key = keyStore.getKey(str, null);
        SecretKey secretKey = (key instanceof SecretKey) && "AES".equalsIgnoreCase(key.getAlgorithm()) ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        throw new UnrecoverableKeyException("PROTECTED_KEY_UNAVAILABLE");
    }

    public static ParsedEnvelope parseEnvelope(byte[] bArr, ProtectionDomain protectionDomain) {
        // 39 bytes is the smallest envelope (11 header, 12 nonce, 16-byte tag of empty plaintext);
        // 1048615 is 23 bytes plus the 1 MiB plaintext cap of protectWithDomain plus the tag.
        if (bArr.length < 39 || bArr.length > 1048615) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
        }
        ByteBuffer wrap = ByteBuffer.wrap(bArr);
        // Each read advances the buffer in header order, so these checks must stay in this
        // sequence.
        if (wrap.getInt() != ENVELOPE_MAGIC || wrap.get() != 2) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
        }
        // Rejects an envelope sealed for another domain before any key is touched.
        if (wrap.get() != protectionDomain.tag) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_DOMAIN_MISMATCH");
        }
        if ((wrap.get() & 255) != 12) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
        }
        int i = wrap.getInt();
        // The ciphertext length must cover at least the 16-byte tag, at most 1048592 (1 MiB plus
        // tag), and exactly everything after the 23 bytes of header and nonce; a 139-byte envelope
        // must carry 116.
        if (16 > i || i >= 1048593 || bArr.length != i + 23) {
            throw new IllegalArgumentException("PROTECTED_ENVELOPE_INVALID");
        }
        // Copies are returned, so callers can wipe them without altering the input; the header
        // copy is later fed to GCM as associated data.
        return new ParsedEnvelope(Arrays.copyOfRange(bArr, 0, 11), Arrays.copyOfRange(bArr, 11, 23), Arrays.copyOfRange(bArr, 23, bArr.length));
    }

    /**
     * Walks at most eight links of the cause chain, so a cyclic or very deep chain still ends;
     * UnrecoverableKeyException counts because loadAesKey uses it for a missing or non-AES key.
     */
    public static boolean isKeyInvalidated(Exception exc) {
        int i = 0;
        for (Throwable th = exc; th != null && i < 8; th = th.getCause()) {
            if ((th instanceof KeyPermanentlyInvalidatedException) || (th instanceof UnrecoverableKeyException)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * The plaintext cap is 1 MiB (1048576 bytes), with exactly that size allowed. Encryption runs
     * under the domain lock, so key creation, deletion and use for one alias do not interleave.
     */
    public static byte[] protectWithDomain(Context context, byte[] bArr, ProtectionDomain protectionDomain) {
        if (bArr.length > 1048576) {
            throw new IllegalArgumentException("PROTECTED_PLAINTEXT_TOO_LARGE");
        }
        try {
            synchronized (protectionDomain.ordinal() == 0 ? MASTER_KEY_LOCK : protectionDomain.ordinal() == 1 ? CRASH_VAULT_LOCK : SENTINEL_DELIVERY_LOCK) {
                try {
                    Context applicationContext = context.getApplicationContext();
                    return encryptEnvelope(applicationContext, bArr, protectionDomain);
                } catch (Exception e) {
                    // Only CRASH_VAULT and SENTINEL_DELIVERY recover, by deleting an invalidated
                    // key and encrypting once more with a freshly generated one; SHARED rethrows.
                    // Data sealed under the deleted key becomes unreadable.
                    if (protectionDomain.deleteOnFailure && isKeyInvalidated(e)) {
                        String str = protectionDomain.keyAlias;
                        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                        keyStore.load(null);
                        if (keyStore.containsAlias(str)) {
                            keyStore.deleteEntry(str);
                        }
                        // Checked again after deletion; if the entry survived, the retry would
                        // reuse the same broken key.
                        if (keyStore.containsAlias(str)) {
                            throw new IllegalStateException("PROTECTED_KEY_DELETE_FAILED");
                        }
                        Context applicationContext2 = context.getApplicationContext();
                        return encryptEnvelope(applicationContext2, bArr, protectionDomain);
                    }
                    throw e;
                }
            }
        } catch (IllegalArgumentException e2) {
            // Only the size error keeps its type and message; any other failure, including one
            // from the delete or the retry, becomes PROTECTED_ENCRYPTION_FAILED.
            if (Intrinsics.areEqual(e2.getMessage(), "PROTECTED_PLAINTEXT_TOO_LARGE")) {
                throw e2;
            }
            throw new IllegalStateException("PROTECTED_ENCRYPTION_FAILED");
        } catch (Exception unused) {
            throw new IllegalStateException("PROTECTED_ENCRYPTION_FAILED");
        }
    }

    /**
     * Each domain fixes the header tag, the associated-data label, the key alias and whether an
     * invalidated key is recreated; the constant order also picks the lock by ordinal.
     */
    public enum ProtectionDomain {
        SHARED((byte) 1, "shared-runtime-state", GalnerioKeyStore.MASTER_KEY_ALIAS, false),
        CRASH_VAULT((byte) 2, "native-crash-vault", GalnerioKeyStore.CRASH_VAULT_ALIAS, true),
        SENTINEL_DELIVERY((byte) 3, "sentinel-delivery-debt", GalnerioKeyStore.SENTINEL_DELIVERY_ALIAS, true);
        
        /**
         * True lets protectWithDomain delete an invalidated key and retry once.
         */
        public final boolean deleteOnFailure;

        public final String keyAlias;
        public final String label;
        /**
         * Written into each header and required to match on decryption, so envelopes cannot cross
         * domains; the values 1 to 3 must stay distinct.
         */
        public final byte tag;

        ProtectionDomain(byte b, String str, String str2, boolean deleteOnFailure) {
            this.tag = b;
            this.label = str;
            this.keyAlias = str2;
            this.deleteOnFailure = deleteOnFailure;
        }
    }

    /**
     * Holds the three regions copied out by parseEnvelope; decryptEnvelope wipes all three after
     * use.
     */
    public static final class ParsedEnvelope {
        /**
         * Header is bytes 0 to 10, nonce 11 to 22, ciphertext with its trailing 16-byte tag from
         * 23 on.
         */
        public final byte[] ciphertext;
        public final byte[] header;

        public final byte[] nonce;

        public ParsedEnvelope(byte[] bArr, byte[] bArr2, byte[] bArr3) {
            this.header = bArr;
            this.nonce = bArr2;
            this.ciphertext = bArr3;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ParsedEnvelope)) {
                return false;
            }
            ParsedEnvelope parsedEnvelope = (ParsedEnvelope) obj;
            if (!Intrinsics.areEqual(this.header, parsedEnvelope.header)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.nonce, parsedEnvelope.nonce)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.ciphertext, parsedEnvelope.ciphertext)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Hashes the three arrays by content; equals compares them by identity, so equal
            // envelopes always hash alike.
            return Arrays.hashCode(this.ciphertext) + ((Arrays.hashCode(this.nonce) + (Arrays.hashCode(this.header) * 31)) * 31);
        }

        @Override
        public final String toString() {
            // Prints full array contents, nonce and ciphertext included.
            return "ParsedEnvelope(header=" + Arrays.toString(this.header) + ", nonce=" + Arrays.toString(this.nonce) + ", ciphertext=" + Arrays.toString(this.ciphertext) + ")";
        }
    }

}
