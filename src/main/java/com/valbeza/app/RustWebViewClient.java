/*
 * Records each started page's URL in a volatile field, so a thread other than the UI thread sees
 * the latest value without locking.
 */
package com.valbeza.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The Rust core's web view client. It keeps the URL of the page last started, which ipc messages
 * carry to the core.
 */
public final class RustWebViewClient extends WebViewClient {
    /** about:blank until the first page starts; read from the page's ipc thread. */
    public volatile String currentUrl = "about:blank";

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
    }
}
