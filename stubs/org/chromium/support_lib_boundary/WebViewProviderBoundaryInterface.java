// Stand-in for Chromium's support-library boundary interface of one WebView
// (org.chromium.support_lib_boundary, shipped with the WebView APK and reached through
// androidx.webkit, which is not served here). Only the members the app calls.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

/**
 * The WebView engine's side of one web view, as the support library sees it.
 */
public interface WebViewProviderBoundaryInterface {
    /**
     * Injects a JavaScript object named jsObjectName into every frame whose origin matches one of
     * the rules; what the page posts on it goes to the listener (a
     * {@link WebMessageListenerBoundaryInterface} behind an invocation handler).
     */
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);

    /** Stops injecting the object into frames loaded from now on. */
    void removeWebMessageListener(String jsObjectName);
}
