// Stand-in for Chromium's support-library boundary interface of a JavaScript reply proxy
// (org.chromium.support_lib_boundary, shipped with the WebView APK and reached through
// androidx.webkit, which is not served here).
package org.chromium.support_lib_boundary;

/**
 * The way back to the injected object of the frame that posted a message: what is posted here
 * reaches that object's onmessage in the page.
 */
public interface JsReplyProxyBoundaryInterface {
    /**
     * Only the string form is here, whereas Chromium's interface also has postMessageWithPayload.
     */
    void postMessage(String message);
}
