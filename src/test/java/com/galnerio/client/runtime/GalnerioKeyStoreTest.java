package com.galnerio.client.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStoreProvider;

/** J8 (keystore envelopes) and J9 (native keystore bind and its JNI callbacks). */
@RunWith(RobolectricTestRunner.class)
public class GalnerioKeyStoreTest {

    private static Context app() {
        AndroidKeyStoreProvider.install();
        return RuntimeEnvironment.getApplication();
    }

    private static String failureOf(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName() + ":" + e.getMessage();
        }
        fail("no failure");
        return null;
    }

    /** Another app's context: the same keystore, another package name. */
    private static Context otherPackage(Context base) {
        return new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void protectSealsAVersion2EnvelopeThatUnprotectOpens() {
        Context context = app();
        byte[] plain = "runtime master key".getBytes(StandardCharsets.UTF_8);

        byte[] envelope = GalnerioKeyStore.protect(context, plain.clone());

        ByteBuffer header = ByteBuffer.wrap(envelope);
        assertEquals(0x49414B45, header.getInt());
        assertEquals(2, header.get());
        assertEquals(GalnerioKeyStore.ProtectionDomain.SHARED.tag, header.get());
        assertEquals(12, header.get());
        assertEquals(plain.length + 16, header.getInt());
        assertEquals(23 + plain.length + 16, envelope.length);
        assertArrayEquals(plain, GalnerioKeyStore.unprotect(context, envelope));
    }

    @Test
    public void envelopesAreBoundToTheirBytesDomainPackageAndKey() throws Exception {
        Context context = app();
        byte[] plain = "debt".getBytes(StandardCharsets.UTF_8);
        byte[] envelope = GalnerioKeyStore.protect(context, plain.clone());

        byte[] tampered = envelope.clone();
        tampered[tampered.length - 1] ^= 1;
        assertEquals("SecurityException:PROTECTED_ENVELOPE_AUTH_FAILED", failureOf(() -> GalnerioKeyStore.unprotect(context, tampered)));
        assertEquals("SecurityException:PROTECTED_ENVELOPE_AUTH_FAILED",
                failureOf(() -> GalnerioKeyStore.unprotect(otherPackage(context), envelope)));
        assertEquals("IllegalArgumentException:PROTECTED_ENVELOPE_INVALID",
                failureOf(() -> GalnerioKeyStore.unprotectSentinel(context, envelope)));
        assertEquals("IllegalArgumentException:PROTECTED_ENVELOPE_INVALID",
                failureOf(() -> GalnerioKeyStore.unprotect(context, Arrays.copyOf(envelope, envelope.length - 1))));
        assertEquals("IllegalArgumentException:PROTECTED_PLAINTEXT_TOO_LARGE",
                failureOf(() -> GalnerioKeyStore.protect(context, new byte[1048577])));

        // Each domain has its own key: clearing the sentinel key loses only sentinel envelopes.
        byte[] sentinel = GalnerioKeyStore.protectSentinel(context, plain.clone());
        assertArrayEquals(plain, GalnerioKeyStore.unprotectSentinel(context, sentinel));
        GalnerioKeyStore.clearSentinelDeliveryKey(context);
        assertEquals("IllegalStateException:PROTECTED_KEY_UNAVAILABLE",
                failureOf(() -> GalnerioKeyStore.unprotectSentinel(context, sentinel)));
        assertArrayEquals(plain, GalnerioKeyStore.unprotect(context, envelope));
        // A new sentinel key is made on the next protect.
        assertArrayEquals(plain, GalnerioKeyStore.unprotectSentinel(context, GalnerioKeyStore.protectSentinel(context, plain.clone())));
    }

    @Test
    public void version1EnvelopesUnderTheMasterKeyStayReadable() throws Exception {
        Context context = app();
        GalnerioKeyStore.protect(context, new byte[1]);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey master = (SecretKey) store.getKey("galnerio.runtime.master-key.kek.v1", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, master);
        byte[] ciphertext = cipher.doFinal("legacy".getBytes(StandardCharsets.UTF_8));
        byte[] v1 = ByteBuffer.allocate(2 + 12 + ciphertext.length).put((byte) 1).put((byte) 12)
                .put(cipher.getIV()).put(ciphertext).array();

        assertEquals("legacy", new String(GalnerioKeyStore.unprotect(context, v1), StandardCharsets.UTF_8));
        v1[1] = 16;
        assertEquals("IllegalArgumentException:PROTECTED_ENVELOPE_INVALID", failureOf(() -> GalnerioKeyStore.unprotect(context, v1)));
    }

    @Test
    public void theNativeBindAndItsShareCallbacksAnswerWithCodesNeverThrows() {
        Context context = app();
        assertTrue(GalnerioKeyStore.install(context));

        assertNull(GalnerioKeyStore.reconcile_share_resources(context, "[]"));
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_INVALID", GalnerioKeyStore.reconcile_share_resources(context, "not json"));
        assertEquals("SHARE_RESOURCE_DESCRIPTOR_INVALID", GalnerioKeyStore.cleanup_share_resources(context, "{"));
        byte[] payload = "[{\"unexpected\":1}]".getBytes(StandardCharsets.UTF_8);
        String code = GalnerioKeyStore.migrate_share_resources(context, payload);
        assertTrue(code, code != null && code.startsWith("SHARE_LEGACY_"));
        assertArrayEquals(new byte[payload.length], payload);
    }
}
