/*
 * A Runnable that loads content into the web view when run. Mode 0 loads url as an address, and
 * any other mode treats the same field as HTML markup.
 */
package com.galnerio.client.runtime;

public final class WebViewLoader implements Runnable {
    public WebViewLoader(RustWebView webView, String url, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.url = url;
    }

    public final int mode;
    public final RustWebView webView;
    public final String url;

    @Override
    public final void run() {
                switch (mode) {
                    case 0: {
                        final RustWebView webView = this.webView;
                        final String url = this.url;
                    
                        webView.loadUrl(url);
                        break;
                    }
                    default: {
                        final RustWebView webView = this.webView;
                        final String html = this.url;
                    
                        // With a null encoding, loadData expects URL-safe characters, with any
                        // other octets %xx-encoded, since base64 is used only when that encoding
                        // is named.
                        webView.loadData(html, "text/html", null);
                        break;
                    }
                }
            }
}
