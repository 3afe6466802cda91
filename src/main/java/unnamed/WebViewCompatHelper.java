/*
 * Turns a WebView into a ProviderAdapter over the engine's boundary object for that view.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewEngine;

/**
 * The support library's way to a web view's engine side (like androidx.webkit's WebViewCompat):
 * {@link #getProvider} wraps the engine's boundary object for the view, which the engine keeps
 * one of per view.
 */
public final class WebViewCompatHelper {
    /** The flag MainActivity reads before it asks for a provider. */
    public static boolean enabled = true;

    /**
     * Makes a new adapter on every call, each over the same per-view engine object.
     */
    public static ProviderAdapter getProvider(WebView webView) {
        return new ProviderAdapter(WebViewEngine.forWebView(webView));
    }
}
