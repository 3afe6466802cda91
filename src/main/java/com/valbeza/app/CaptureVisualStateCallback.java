/*
 * Receives the WebView's visual-state completion for a page capture request and defers the pixel
 * capture to the next animation frame. Every value is set once in the constructor and handed
 * unchanged to CapturePixelsRunnable, so the runnable sees the request exactly as it was issued.
 * The id that WebView passes to onComplete is not used.
 */
package com.valbeza.app;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import unnamed.BooleanHolder;
import unnamed.CaptureTimeout;
import unnamed.Intrinsics;
import unnamed.ReplyChannel;
import unnamed.CapturePixelsRunnable;

public final class CaptureVisualStateCallback extends WebView.VisualStateCallback {

    public static final int m;

    public final int width;
    public final int height;
    public final int generation;
    public final int pageIndex;
    public final long timestamp;
    public final long requestId;
    public final ReplyChannel layout;
    public final BooleanHolder state;
    public final CaptureTimeout pageState;
    public final Rect clip;
    public final YnShell shell;
    public final String pageKey;

    static {
        m = 0;
    }

    /**
     * All twelve values are stored as given, without checks, so a null reference is passed on to
     * the runnable unchanged.
     */
    public CaptureVisualStateCallback(int i, int i2, int i3, int i4, long j, long j2, ReplyChannel layoutState, BooleanHolder pageStateKey, CaptureTimeout captureState, Rect clipBounds, YnShell shell, String pageKeyArg) {
        super();
        // Parameters are not in field order: i is pageIndex, i2 width, i3 height, i4 generation.
        this.pageIndex = i;
        this.width = i2;
        this.height = i3;
        this.generation = i4;
        this.timestamp = j;
        this.requestId = j2;
        this.layout = layoutState;
        this.state = pageStateKey;
        this.pageState = captureState;
        this.clip = clipBounds;
        this.shell = shell;
        this.pageKey = pageKeyArg;
    }

    @Override
    public final void onComplete(long j) {
        YnShell shell = this.shell;
        // The WebView is read from the shell when the callback completes, not when it is
        // constructed, so it must be initialized by then.
        View webView = shell.webView;
        // If webView is null, this path always ends in throw null.
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The work runs on the next animation frame. All captured values are forwarded unchanged,
        // with pageIndex first.
        webView.postOnAnimation(new CapturePixelsRunnable(pageIndex, width, height, generation, timestamp, requestId, layout, state, pageState, clip, shell, pageKey));
    }
}
