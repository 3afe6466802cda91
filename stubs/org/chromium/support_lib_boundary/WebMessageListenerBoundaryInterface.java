// Stand-in for Chromium's support-library boundary interface of a web message listener
// (org.chromium.support_lib_boundary, shipped with the WebView APK and reached through
// androidx.webkit, which is not served here).
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

/**
 * What the engine calls, on the UI thread, when a page posts on an injected object. The message
 * is a {@link WebMessageBoundaryInterface} and the reply proxy a
 * {@link JsReplyProxyBoundaryInterface}, each behind an invocation handler.
 */
public interface WebMessageListenerBoundaryInterface {
    /**
     * Unlike Chromium's interface, this one does not extend FeatureFlagHolderBoundaryInterface.
     */
    void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame,
            InvocationHandler replyProxy);
}
