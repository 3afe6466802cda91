/*
 * Waits for the WebView to reach the visual state requested for a destination page. It then posts
 * DestinationReadyRunnable on the next animation frame with the id from onComplete, plus the
 * version and expected title captured when the request was made.
 */
package com.valbeza.app;

import android.view.View;
import android.webkit.WebView;

import unnamed.Intrinsics;

public final class DestinationVisualStateCallback extends WebView.VisualStateCallback {

    public final int version;
    public final YnShell shell;
    public final String expectedTitle;

    public DestinationVisualStateCallback(YnShell shell, int version, String expectedTitle) {
        super();
        this.shell = shell;
        this.version = version;
        this.expectedTitle = expectedTitle;
    }

    @Override
    public final void onComplete(long gestureId) {
        YnShell shell = this.shell;
        View webView = shell.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The work runs on the next animation frame with the request id, version and expected
        // title.
        webView.postOnAnimation(new DestinationReadyRunnable(shell, gestureId, version, expectedTitle));
    }
}
