/*
 * Resets and guards the shell's per-page state around WebView navigation. A page start cancels any
 * web back gesture, bumps the capture and viewport generations, and clears back-preview, media and
 * system UI state and the cached previews; only then is the wrapped client told. History updates
 * and finished loads recompute whether the back callback is enabled. Main-frame load errors, HTTP
 * 5xx and TLS errors switch to the offline page. Requests pass through the activity's interceptor
 * before the wrapped client, and main-frame links outside the app are blocked and, when tapped,
 * opened externally.
 */
package com.valbeza.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;


import unnamed.StringLists;
import unnamed.Failure;
import unnamed.Done;
import unnamed.EmptyListImpl;

/**
 * Wraps another WebViewClient. Each callback adds shell behavior and then delegates to client or
 * answers itself.
 */
public final class NavigationWebViewClient extends WebViewClient {

    /**
     * Receives each overridden callback at the point its method shows. Callbacks this class does
     * not override go to the base WebViewClient instead.
     */
    public final WebViewClient client;

    public final YnShell shell;

    public NavigationWebViewClient(YnShell shell, WebViewClient webViewClient) {
        super();
        this.shell = shell;
        this.client = webViewClient;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        client.doUpdateVisitedHistory(webView, url, isReload);
        // Enablement is recomputed on every history change, including reloads.
        shell.updateBackCallbackEnabled();
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        client.onPageFinished(webView, url);
        shell.updateBackCallbackEnabled();
        // Cookies are written to storage after every finished load, so they outlive the process.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        YnShell shell = this.shell;
        WebBackGesture gesture = shell.getWebBackGesture();
        // cancelGesture runs on every page start, whether or not the page had set a target.
        WebBackGesture.cancelGesture(gesture);
        // Only a page that registered a gesture target gets a cancel event for its current
        // gesture.
        if (!gesture.target.equals("")) {
            WebBackGesture.Gesture current = gesture.gesture;
            if (current != null) {
                if (!current.finished) {
                    gesture.emitGestureEvent("cancel", current);
                }
                // Marking it finished stops any later commit or progress dispatch for it.
                current.finished = true;
            }
        }
        gesture.target = "";
        gesture.progressEnabled = false;
        // Both counters go up exactly once per page start.
        shell.captureGeneration += 1L;
        shell.viewportGeneration += 1L;
        shell.resetBackGesture();
        shell.releasePlayer();
        shell.predictiveBackWeb = false;
        shell.predictiveBackLive = false;
        BackContentLayout layout = shell.backContentLayout;
        if (layout != null) {
            layout.setWebRendered(false);
        }
        shell.firstPaint = false;
        // Index -1 and an empty entry id mark the history position of the new page as unknown.
        shell.backIndex = -1;
        shell.currentEntryId = "";
        // An empty rect keeps handleOnBackStarted from starting a native preview, because that
        // method requires a non-empty viewport.
        shell.viewportRect = new Rect();
        shell.bridgeResponder = null;
        shell.systemUiPolicy = null;
        shell.localBack = false;
        shell.hasMediaSession = false;
        shell.hasOrientationLock = false;
        // The empty queue and queueIndex -1 go together: no media item is selected.
        shell.mediaQueue = EmptyListImpl.INSTANCE;
        shell.appUpdatesEnabled = false;
        shell.queueIndex = -1;
        // While this is false, handleOnBackStarted starts no native preview.
        shell.navigationReady = false;
        shell.pageInteracted = false;
        shell.resetBackGesture();
        // Cached back previews belong to the old page.
        for (YnShell.Preview preview : shell.previews.values()) {
            // Bitmaps are recycled before the map is cleared and must not be drawn after this.
            preview.bitmap.recycle();
        }
        shell.previews.clear();
        shell.applySystemUiPolicy();
        shell.setFullscreen("unspecified", false);
        Uri uri = Uri.parse(url);
        // Only URLs that belong to the app are remembered as currentUrl.
        if (YnShell.Companion.isAppLink(uri)) {
            // Other URLs leave currentUrl unchanged, so it keeps the last app page even while an
            // outside page loads.
            shell.currentUrl = url;
        }
        // The wrapped client is told last, after all shell state is reset.
        client.onPageStarted(webView, url, bitmap);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures replace the page; subresource errors are ignored.
        if (webResourceRequest.isForMainFrame()) {
            shell.loadOfflinePage();
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Only 5xx responses on the main frame show the error page. 4xx pages render as served.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
            // For example, 500 or 503 triggers the offline page, while 404 or 302 does not.
            shell.loadOfflinePage();
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Any TLS error cancels the load, and the error page is shown instead.
        sslErrorHandler.cancel();
        shell.loadOfflinePage();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceIntercept) {
        // The activity's interceptor answers first. The wrapped client sees only requests for
        // which it returned null.
        WebResourceResponse intercepted = shell.activity.getShareReceiver().interceptRequest(webResourceIntercept);
        if (intercepted == null) {
            return client.shouldInterceptRequest(webView, webResourceIntercept);
        }
        return intercepted;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        YnShell shell = this.shell;
        // Subframe navigations always load in place.
        if (webResourceRequest.isForMainFrame()) {
            Uri url = webResourceRequest.getUrl();
            // Untapped links, and schemes other than the four listed, such as custom ones, are
            // blocked without anything being opened.
            if (!YnShell.Companion.isAppLink(url)) {
                // Links leaving the app open externally, but only when the user tapped them.
                if (webResourceRequest.hasGesture()
                        && StringLists.listOf(new String[]{"https", "http", "mailto", "tel"}).contains(webResourceRequest.getUrl().getScheme())) {
                    Object result;
                    try {
                        Uri target = webResourceRequest.getUrl();
                        // Any throwable from openExternal is caught and kept as a Failure rather
                        // than escaping the WebView callback.
                        shell.openExternal(target);
                        result = Done.INSTANCE;
                    } catch (Throwable error) {
                        result = new Failure(error);
                    }
                    // A failure in openExternal shows a short toast instead of propagating.
                    if ((result instanceof Failure ? ((Failure) result).error : null) != null) {
                        Toast.makeText(shell.activity, "No app can open this link.", 0).show();
                    }
                }
                // Non-app main-frame URLs never load in the WebView, whether or not they were
                // opened externally.
                return true;
            }
        }
        // App links in the main frame and all subframe requests load in the WebView.
        return false;
    }

}
