/*
 * Exposed to page JavaScript. postMessage passes each non-null message to Rust.ipc with the web
 * view's id and the client's current URL, and drops null messages.
 */
package com.valbeza.app;

import android.webkit.JavascriptInterface;

public final class Ipc {
	public final RustWebView webView;
	public final RustWebViewClient client;
	public Ipc(RustWebView webView, RustWebViewClient client) {
		this.webView = webView;
		this.client = client;
	}
	@JavascriptInterface
	public final void postMessage(String message) {
		if (message != null) {
			Rust.ipc(this.webView.getWebViewId(), this.client.currentUrl, message);
		}
	}
}
