/*
 * Declares the native functions the Java side calls into: activity lifecycle events, page
 * messages, script results and the web view's request, navigation and page-load hooks all pass
 * through here, with the activity or web view id as first argument. The class holds no state;
 * loading the library is its only work.
 */
package com.galnerio.client.runtime;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The JNI entry points of the native core, library galnerio_runtime. Only declarations: the native
 * side implements them, so the names and signatures bind to Java_com_galnerio_client_runtime_Rust_*.
 * Every WebView call names its web view by RustWebView.getWebViewId().
 */
public final class Rust {
    static {
        // Runs when the class is first initialised, so before any native call; if the library
        // cannot be loaded the error surfaces there and every later use of the class fails.
        System.loadLibrary("galnerio_runtime");
    }

    /**
     * Private and empty: the class is only a holder for static natives.
     */
    private Rust() {
    }

    /** Once per process, when the first activity is created (WryLifecycleObserver). */
    public static native void onFirstActivityCreate();

    public static native void onFirstActivityCreateWry();

    /** The activity lifecycle, forwarded by WryActivity after the framework's own step. */
    public static native void onCreate(WryActivity activity);

    public static native void onStart(WryActivity activity);

    public static native void onResume(WryActivity activity);

    public static native void onPause(WryActivity activity);

    public static native void onStop(WryActivity activity);

    public static native void onDestroy(WryActivity activity);

    public static native void onWindowFocusChanged(WryActivity activity, boolean focused);

    /** A page message from window.ipc.postMessage, with the URL of the page that sent it. */
    public static native void ipc(String webViewId, String url, String message);

    /** The result of a script the native side asked RustWebView.evalScript to run. */
    public static native void onEval(String webViewId, int id, String result);

    /**
     * Serves a request of the page, or returns null to let the web view load it itself. The flag
     * tells whether the web view runs the init scripts itself (document-start scripts).
     */
    public static native WebResourceResponse handleRequest(String webViewId, WebResourceRequest request,
            boolean documentStartScriptEnabled);

    /** Returns true when the native side handles a navigation to url instead of the web view. */
    public static native boolean shouldOverride(String webViewId, String url);

    /**
     * Called from RustWebViewClient.onPageStarted, after ipcOrigin has been set to the same url.
     */
    public static native void onPageLoading(String webViewId, String url);

    /**
     * Called from RustWebViewClient.onPageFinished with the url that finished loading.
     */
    public static native void onPageLoaded(String webViewId, String url);
}
