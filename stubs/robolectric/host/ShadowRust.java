/*
 * Stand-in for the native core's side of com.galnerio.client.runtime.Rust (library galnerio_runtime,
 * which cannot be had here): a Robolectric shadow. On an activity's create it does what the core's
 * window set-up does: it creates the RustWebView with its clients and the "ipc" interface, puts it on
 * the activity, hands it to WryActivity.setWebView and loads the app's start URL. A failure in that
 * hand-off is kept as the Tauri start error (read through GalnerioRustBridge), as the core does with
 * a Java exception raised under a JNI call. The other calls are recorded as they come.
 */
package host;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galnerio.client.runtime.Ipc;
import com.galnerio.client.runtime.Rust;
import com.galnerio.client.runtime.RustWebChromeClient;
import com.galnerio.client.runtime.RustWebView;
import com.galnerio.client.runtime.RustWebViewClient;
import com.galnerio.client.runtime.WryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Rust.class)
public class ShadowRust {
    /** The origin the core serves the app's pages from. */
    public static final String START_URL = "http://tauri.localhost";

    /** The lifecycle step each live activity last reported. */
    public static final Map<WryActivity, String> lifecycle = new WeakHashMap<>();
    /** Messages the pages sent through window.ipc, as "id|url|message". */
    public static final List<String> ipcMessages = new ArrayList<>();
    /** Page loads reported by RustWebViewClient, as "loading|id|url" or "loaded|id|url". */
    public static final List<String> pageEvents = new ArrayList<>();
    private static int windows;

    @Resetter
    public static void reset() {
        lifecycle.clear();
        ipcMessages.clear();
        pageEvents.clear();
        windows = 0;
    }

    @Implementation
    protected static void onFirstActivityCreate() {
    }

    @Implementation
    protected static void onFirstActivityCreateWry() {
    }

    @Implementation
    protected static void onCreate(WryActivity activity) {
        lifecycle.put(activity, "created");
        try {
            RustWebView view = new RustWebView(activity, new String[0], "window-" + (++windows));
            RustWebViewClient client = new RustWebViewClient(activity);
            view.setWebViewClient(client);
            view.setWebChromeClient(new RustWebChromeClient(activity));
            view.addJavascriptInterface(new Ipc(view, client), "ipc");
            client.ipcOrigin = START_URL;
            activity.setContentView(view);
            activity.setWebView(view);
            view.loadUrl(START_URL);
        } catch (Throwable failure) {
            ShadowGalnerioRustBridge.recordStartupError(String.valueOf(failure));
        }
    }

    @Implementation
    protected static void onStart(WryActivity activity) {
        lifecycle.put(activity, "started");
    }

    @Implementation
    protected static void onResume(WryActivity activity) {
        lifecycle.put(activity, "resumed");
    }

    @Implementation
    protected static void onPause(WryActivity activity) {
        lifecycle.put(activity, "paused");
    }

    @Implementation
    protected static void onStop(WryActivity activity) {
        lifecycle.put(activity, "stopped");
    }

    @Implementation
    protected static void onDestroy(WryActivity activity) {
        lifecycle.remove(activity);
    }

    @Implementation
    protected static void onWindowFocusChanged(WryActivity activity, boolean focused) {
    }

    @Implementation
    protected static void ipc(String webViewId, String url, String message) {
        ipcMessages.add(webViewId + "|" + url + "|" + message);
    }

    @Implementation
    protected static void onEval(String webViewId, int id, String result) {
    }

    /** The core serves only its own origin's requests; this stand-in holds no app assets to serve. */
    @Implementation
    protected static WebResourceResponse handleRequest(String webViewId, WebResourceRequest request,
            boolean documentStartScriptEnabled) {
        return null;
    }

    /** Navigations away from the app's origin are handed to the core, which opens them outside. */
    @Implementation
    protected static boolean shouldOverride(String webViewId, String url) {
        return !url.startsWith(START_URL);
    }

    @Implementation
    protected static void onPageLoading(String webViewId, String url) {
        pageEvents.add("loading|" + webViewId + "|" + url);
    }

    @Implementation
    protected static void onPageLoaded(String webViewId, String url) {
        pageEvents.add("loaded|" + webViewId + "|" + url);
    }
}
