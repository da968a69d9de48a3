/*
 * Exposes postMessage to JavaScript in the web view. Each non-null message is forwarded to
 * Rust.ipc together with the web view's id and the client's ipcOrigin, and null messages are
 * dropped.
 */
package com.galnerio.client.runtime;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Ipc {

  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(@NonNull RustWebView webView, @NonNull RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  @JavascriptInterface
  public void postMessage(@Nullable String message) {
    if (message == null) return;
    Rust.ipc(webView.getWebViewId(), webViewClient.ipcOrigin, message);
  }
}
