package unnamed;

import android.webkit.WebView;

import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebViewEngine;

/**
 * The support library's way to a web view's engine side (like androidx.webkit's WebViewCompat):
 * {@link #getProvider} wraps the engine's boundary object for the view.
 */
public final class WebViewCompatHelper {
    /** Whether one adapter is kept per web view instead of a new one made on every call. */
    public static boolean enabled = true;

    private static final WeakHashMap<WebView, ProviderAdapter> adapters = new WeakHashMap<>();

    public static ProviderAdapter getProvider(WebView webView) {
        if (!enabled) {
            return new ProviderAdapter(WebViewEngine.forWebView(webView));
        }
        synchronized (adapters) {
            ProviderAdapter adapter = adapters.get(webView);
            if (adapter == null) {
                adapter = new ProviderAdapter(WebViewEngine.forWebView(webView));
                adapters.put(webView, adapter);
            }
            return adapter;
        }
    }
}
