package com.galnerio.client.runtime;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards a JS evaluation result to Rust, tagged with the WebView's id and the request ID.
 */
public final class EvalDispatchCallback implements ValueCallback {
    public EvalDispatchCallback(RustWebView webView, int requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    public final RustWebView webView;
    public final int requestId;

    @Override
    public final void onReceiveValue(Object received) {
        String value = (String) received;
        String name = this.webView.getWebViewId();
        // A null value throws here instead of reaching Rust.onEval.
        Intrinsics.checkNotNull(value);
        Rust.onEval(name, this.requestId, value);
    }
}
