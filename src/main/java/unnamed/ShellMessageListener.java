/*
 * Forwards only the message text and the reply channel; the view, source origin and main-frame
 * flag are dropped, so the shell cannot tell frames or origins apart from this call.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.valbeza.app.YnShell;

/**
 * The listener behind the page's bridge object: each message a page from an allowed origin posts
 * goes to the shell with the page's reply channel.
 */
public final class ShellMessageListener {
    public final YnShell shell;

    public ShellMessageListener(YnShell shell) {
        this.shell = shell;
    }

    public final void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, ReplyChannel replyProxy) {
        shell.handleBridgeMessage(message, replyProxy);
    }
}
