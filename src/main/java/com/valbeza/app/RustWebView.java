/*
 * Builds each window's WebView completely in the constructor, so settings, client and bridge are
 * in place before any page is loaded into it. The Ipc object is given the same RustWebViewClient
 * instance that is installed on the view.
 */
package com.valbeza.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view the Rust core creates for a window: scripts and DOM storage on, the core's client,
 * and the core's {@link Ipc} object as the page's {@code window.ipc}.
 */
public final class RustWebView extends WebView {
    /** The id (label) of the window this view belongs to. */
    public final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        RustWebViewClient client = new RustWebViewClient();
        setWebViewClient(client);
        addJavascriptInterface(new Ipc(this, client), "ipc");
    }

    public final String getWebViewId() {
        return webViewId;
    }
}
