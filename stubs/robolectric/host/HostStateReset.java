/*
 * Part of the host stand-ins: Robolectric keeps static state from test to test and does not run the
 * @Resetter methods of shadows that robolectric.properties lists, so the stand-ins' own state (the
 * native library's queues, the core's windows, the web-message listeners) is cleared here, after
 * each test, as a new process would start with it. So is FileProvider's cache of path roots: each
 * test has new app directories, which a root cached by an earlier test would not hold. Registered through
 * META-INF/services/org.robolectric.internal.ShadowProvider; it provides no shadows of its own.
 */
package host;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class HostStateReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowGalnerioRustBridge.reset();
        ShadowRust.reset();
        ShadowWebViewCompat.reset();
        try {
            Field cache = Class.forName("androidx.core.content.FileProvider", false, HostStateReset.class.getClassLoader())
                    .getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
