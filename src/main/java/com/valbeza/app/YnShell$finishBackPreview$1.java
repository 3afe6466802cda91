package com.valbeza.app;

import android.view.View;
import android.webkit.WebView;

import unnamed.Intrinsics;

public final class YnShell$finishBackPreview$1 extends WebView.VisualStateCallback {

    public static final int d;

    public final int version;
    public final YnShell shell;
    public final String expectedTitle;

    static {
        d = 0;
    }

    /**
     * i is stored as version.
     */
    public YnShell$finishBackPreview$1(YnShell shell, int i, String expectedTitle) {
        super();
        this.shell = shell;
        this.version = i;
        this.expectedTitle = expectedTitle;
    }

    @Override
    public final void onComplete(long j) {
        YnShell shell = this.shell;
        View webView = shell.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The work runs on the next animation frame with the request id, version and expected
        // title.
        webView.postOnAnimation(new DestinationReadyRunnable(shell, j, version, expectedTitle));
    }
}
