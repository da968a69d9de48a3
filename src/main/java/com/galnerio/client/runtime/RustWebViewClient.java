/*
 * Forwards each web view event to the native core, naming the view by its RustWebView id, and
 * keeps the URL of the page last started so page messages can carry their origin. Every hook casts
 * the view, so the client works only on RustWebView instances.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

/**
 * The WebViewClient the native core installs on each RustWebView (its JNI constructor takes the
 * activity's context). Page requests are served by the native side, and navigations and page
 * loads are reported to it.
 */
public final class RustWebViewClient extends WebViewClient {
    /**
     * The URL of the page being loaded. Ipc sends it with each page message, read on the
     * JavaBridge thread, so the native side can check where the message came from.
     */
    public volatile String ipcOrigin;
    /**
     * Checked once at construction with the same test RustWebView uses, so both agree on whether
     * init scripts run at document start.
     */
    public final boolean documentStartScriptEnabled;

    public RustWebViewClient(Context context) {
        this.documentStartScriptEnabled = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The web view calls this off the UI thread; a null from the native side lets the web view
        // load the request itself.
        return Rust.handleRequest(((RustWebView) view).getWebViewId(), request, this.documentStartScriptEnabled);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // true stops the web view from loading the URL.
        return Rust.shouldOverride(((RustWebView) view).getWebViewId(), request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Set before the native side hears of the load, so a message sent while the page loads
        // already carries the new URL.
        this.ipcOrigin = url;
        Rust.onPageLoading(((RustWebView) view).getWebViewId(), url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Rust.onPageLoaded(((RustWebView) view).getWebViewId(), url);
    }
}
