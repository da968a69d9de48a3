/*
 * Wraps a system web view driven by the native core: the constructor turns on scripts, DOM storage
 * and location and, where supported, installs the init scripts to run at document start. The other
 * methods take requests from any thread and post them to the view's queue, so loads and scripts
 * run on the UI thread in the order they were posted.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;

/**
 * The web view the native core creates through JNI for each window. Its id names it in every call
 * back into the native side (Rust). The *MainThread and evalScript calls may come from any thread
 * and are posted to the view's own thread.
 */
public final class RustWebView extends WebView {
    /**
     * Fixed at construction; every callback into Rust names this view by it.
     */
    private final String webViewId;

    public RustWebView(Context context, String[] initScripts, String id) {
        super(context);
        this.webViewId = id;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // RustWebChromeClient answers the page's location prompts.
        settings.setGeolocationEnabled(true);
        // Where the system web view cannot run scripts at document start, the native side puts
        // them into the pages it serves instead (see RustWebViewClient).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Scripts are added in the given order, each for every origin, and before any page is
            // loaded, so the first page gets them too.
            for (String script : initScripts) {
                WebViewCompat.addDocumentStartJavaScript(this, script, Collections.singleton("*"));
            }
        }
    }

    /** Not getId(): that is View's int id. */
    public final String getWebViewId() {
        return this.webViewId;
    }

    public final void loadUrlMainThread(String url) {
        // post queues the work on the view's thread, so this may be called from the native side's
        // thread.
        post(new WebViewLoader(this, url, 0));
    }

    public final void loadUrlMainThread(String url, Map<String, String> headers) {
        post(new ActionDispatchRunnable(this, url, headers, 3));
    }

    public final void loadHTMLMainThread(String html) {
        post(new WebViewLoader(this, html, 1));
    }

    /** Runs script; its result goes to Rust.onEval under the same id. */
    public final void evalScript(int id, String script) {
        // Nothing runs here: script and id are queued, and the result reaches Rust.onEval later
        // rather than as a return value.
        post(new WorkerRunnable(this, script, id));
    }
}
