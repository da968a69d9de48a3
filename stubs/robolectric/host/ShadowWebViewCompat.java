/*
 * Stand-in for the system WebView's web-message support (androidx.webkit's WebMessageListener and
 * its reply proxy), which Robolectric's WebView lacks: a Robolectric shadow of WebViewCompat. It keeps
 * the listeners each web view registers, with their allowed origins, and post() delivers a message
 * the way the WebView does for a page script's postMessage: only from an allowed origin, with a
 * reply proxy whose replies are collected for the page.
 */
package host;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();

    private static final class Registration {
        final Set<String> allowedOrigins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> allowedOrigins, WebViewCompat.WebMessageListener listener) {
            this.allowedOrigins = allowedOrigins;
            this.listener = listener;
        }
    }

    /** What the page receives back through one message's reply proxy. */
    public static final class PageReplies extends JavaScriptReplyProxy {
        public final List<Object> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            messages.add(message);
        }
    }

    @Resetter
    public static void reset() {
        listeners.clear();
    }

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener listener) {
        // No thread or feature check is made here, while androidx throws
        // UnsupportedOperationException when the WebView lacks the feature.
        Map<String, Registration> byName = listeners.get(webView);
        if (byName == null) {
            byName = new HashMap<>();
            listeners.put(webView, byName);
        }
        if (byName.containsKey(jsObjectName)) {
            throw new IllegalArgumentException(jsObjectName + " is already registered");
        }
        byName.put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    @Implementation
    protected static void removeWebMessageListener(WebView webView, String jsObjectName) {
        Map<String, Registration> byName = listeners.get(webView);
        if (byName != null) {
            byName.remove(jsObjectName);
        }
    }

    /** True while a listener is registered under that name on the web view. */
    public static boolean isRegistered(WebView webView, String jsObjectName) {
        Map<String, Registration> byName = listeners.get(webView);
        return byName != null && byName.containsKey(jsObjectName);
    }

    /**
     * A page script at origin calls jsObjectName.postMessage(data): the listener gets it, on the
     * caller's (main) thread, when the origin is allowed. Returns what the page got back, or null
     * when nothing listens to that origin.
     */
    public static PageReplies post(WebView webView, String jsObjectName, String origin, String data) {
        Map<String, Registration> byName = listeners.get(webView);
        Registration registration = byName == null ? null : byName.get(jsObjectName);
        // Origins match only as exact strings or "*" here, while the WebView matches each rule by
        // scheme, host pattern and port.
        if (registration == null || !(registration.allowedOrigins.contains(origin) || registration.allowedOrigins.contains("*"))) {
            return null;
        }
        PageReplies replies = new PageReplies();
        // The message is always reported as coming from the main frame, which the WebView does
        // only for top-level page scripts.
        registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, replies);
        return replies;
    }
}
