/*
 * Forwards each string to the boundary proxy unchanged; nothing is queued or encoded here, so the
 * caller decides the message format.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * The page's reply channel (like androidx.webkit's JavaScriptReplyProxy): a message posted here
 * reaches the bridge object of the page that sent the request.
 */
public final class ReplyChannel {
    public final JsReplyProxyBoundaryInterface boundaryInterface;

    public ReplyChannel(JsReplyProxyBoundaryInterface boundaryInterface) {
        this.boundaryInterface = boundaryInterface;
    }

    public final void postMessage(String message) {
        boundaryInterface.postMessage(message);
    }
}
