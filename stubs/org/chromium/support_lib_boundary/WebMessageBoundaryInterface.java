// Stand-in for Chromium's support-library boundary interface of a web message
// (org.chromium.support_lib_boundary, shipped with the WebView APK and reached through
// androidx.webkit, which is not served here). Only the member the app calls.
package org.chromium.support_lib_boundary;

/**
 * A message a page posted.
 */
public interface WebMessageBoundaryInterface {
    /** The message's string data. */
    String getData();
}
