/*
 * Stand-in for the native side of com.galnerio.client.runtime.GalnerioKeyStore.install (library
 * galnerio_runtime, which cannot be had here): a Robolectric shadow. The core binds to the Android
 * keystore through GalnerioKeyStore; the stand-in checks that binding the way the core relies on it,
 * by sealing and opening a probe with the shared-state key, and reports whether that worked.
 */
package host;

import android.content.Context;

import com.galnerio.client.runtime.GalnerioKeyStore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GalnerioKeyStore.class)
public class ShadowGalnerioKeyStore {
    @Implementation
    protected static boolean install(Context context) {
        byte[] probe = ("keystore-bind:" + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        try {
            return Arrays.equals(probe, GalnerioKeyStore.unprotect(context, GalnerioKeyStore.protect(context, probe.clone())));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
