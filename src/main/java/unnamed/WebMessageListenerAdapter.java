/*
 * Receives a posted message from the WebView engine as raw InvocationHandlers, gives them typed
 * boundary interfaces through java.lang.reflect.Proxy, and calls the shell listener with plain
 * values. Any kind other than 0 ignores the message.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/**
 * The engine-facing side of a web message listener (like androidx.webkit's
 * WebMessageListenerAdapter); kind 0 is the shell's bridge listener. The message and reply proxy
 * come as invocation handlers; the message's data and a {@link ReplyChannel} over the proxy go to
 * the listener.
 */
public final class WebMessageListenerAdapter implements WebMessageListenerBoundaryInterface {
    public final int kind;
    public final ShellMessageListener listener;

    public WebMessageListenerAdapter(int kind, ShellMessageListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame,
            InvocationHandler replyProxy) {
        switch (kind) {
            case 0: {
                // Each method call on the proxy is forwarded to the engine's handler; the proxy is
                // defined in the boundary interface's own class loader so it can see that
                // interface.
                WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface) Proxy.newProxyInstance(
                        WebMessageBoundaryInterface.class.getClassLoader(), new Class<?>[] {WebMessageBoundaryInterface.class}, message);
                JsReplyProxyBoundaryInterface reply = (JsReplyProxyBoundaryInterface) Proxy.newProxyInstance(
                        JsReplyProxyBoundaryInterface.class.getClassLoader(), new Class<?>[] {JsReplyProxyBoundaryInterface.class}, replyProxy);
                // Only the message data and the wrapped reply reach the listener, so it never
                // handles boundary types; sourceOrigin and isMainFrame pass through unchanged.
                listener.onPostMessage(view, webMessage.getData(), sourceOrigin, isMainFrame, new ReplyChannel(reply));
                break;
            }
        }
    }
}
