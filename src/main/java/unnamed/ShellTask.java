/*
 * Runs one of two shell steps, chosen by which, against the shell passed in; any other value falls
 * through the switch and does nothing. Step 3 sets the shell's backContentLayout, backCallback and
 * receiverRegistered fields, which other shell code reads later. It loads the first page only
 * after the client wrapper, the layout, the back callback and the receivers are in place. Step 4
 * hands a queued back to the shell.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.valbeza.app.BackContentLayout;
import com.valbeza.app.MainActivity;
import com.valbeza.app.RustWebView;
import com.valbeza.app.YnShell;
import com.valbeza.app.ShellBackCallback;
import com.valbeza.app.NavigationWebViewClient;

/**
 * Shell steps posted to its handler; the int picks the body. 3 sets a new shell up once
 * attachWebView has posted it: the view's client is wrapped in the shell's navigation client, the
 * view goes into a {@link BackContentLayout} (bar background behind it, window insets to the
 * shell) that the activity shows, the shell's back callback is registered with the activity, the
 * picture-in-picture media receiver is registered, the page's service worker gets the share
 * receiver's requests as the page does, and the launching app link, or else the start page, loads.
 */
public final class ShellTask implements Runnable {
    public final YnShell shell;
    public final int which;

    public ShellTask(YnShell shell, int which) {
        this.shell = shell;
        this.which = which;
    }

    @Override
    public final void run() {
        switch (which) {
            case 3: {
                // activity is captured by the service worker client created below, so it must stay
                // effectively final.
                YnShell shell = this.shell;
                MainActivity activity = shell.activity;
                RustWebView webView = shell.webView;
                // The current client is handed to the wrapper rather than dropped, so it stays
                // reachable from the new one.
                webView.setWebViewClient(new NavigationWebViewClient(shell, webView.getWebViewClient()));
                BackContentLayout layout = new BackContentLayout(activity);
                layout.setBackground(shell.barBackground);
                layout.setOnApplyWindowInsetsListener(new InsetsListener(shell));
                layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Kept on the shell; the back tests read the preview and content scale through
                // this field.
                shell.backContentLayout = layout;
                activity.setContentView(layout);
                ShellBackCallback callback = new ShellBackCallback(shell);
                shell.backCallback = callback;
                activity.addBackCallback(callback);
                shell.updateBackCallbackEnabled();
                IntentFilter filter = new IntentFilter("com.valbeza.app.MEDIA_ACTION");
                // The action comes from the app's own picture-in-picture PendingIntent, so the
                // receiver is not exported where Android lets the app say so (API 33+).
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(shell.mediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(shell.mediaReceiver, filter);
                }
                // Set only after registerReceiver has returned, so the flag never claims a
                // registration that threw.
                shell.receiverRegistered = true;
                // Answered from the feature table: true from API 24 on, or when the installed
                // engine lists the feature.
                if (WebFeatureFlags.isSupported("SERVICE_WORKER_BASIC_USAGE")) {
                    ServiceWorkerFeature.controller().setServiceWorkerClient(new ServiceWorkerClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                            // Every request the page's service workers make goes through the share
                            // receiver; a null answer, as with any ServiceWorkerClient, lets the
                            // request proceed normally.
                            return activity.getShareReceiver().interceptRequest(request);
                        }
                    });
                }
                Uri link = activity.getIntent().getData();
                // An app link in the launch intent wins over currentUrl; any other URI, or none,
                // loads currentUrl.
                webView.loadUrl(link != null && YnShell.Companion.isAppLink(link) ? link.toString() : shell.currentUrl);
                break;
            }
            case 4:
                // A back that arrived while the previous one was in flight runs now that its
                // destination has been reached.
                shell.commitBack();
                break;
        }
    }
}
