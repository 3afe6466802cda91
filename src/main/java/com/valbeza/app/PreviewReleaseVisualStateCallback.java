/*
 * When the WebView reports the requested visual state, posts a GestureRunnable on the next
 * animation frame carrying the id from onComplete and the shell. The shell's webView must already
 * be set when the callback fires.
 */
package com.valbeza.app;

import android.webkit.WebView;

import unnamed.GestureRunnable;
import unnamed.Intrinsics;

public final class PreviewReleaseVisualStateCallback extends WebView.VisualStateCallback {

    public static final int b;

    public final YnShell shell;

    static {
        b = 0;
    }

    public PreviewReleaseVisualStateCallback(YnShell shell) {
        super();
        this.shell = shell;
    }

    @Override
    public final void onComplete(long j) {
        RustWebView webView = shell.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The work runs on the next animation frame with the callback's request id.
        webView.postOnAnimation(new GestureRunnable(1, j, shell));
    }
}
