/*
 * Looks a feature up by name in a fixed table and checks the framework API level first, asking the
 * engine only when that level is not reached.
 */
package unnamed;

import android.os.Build;

import java.util.Arrays;

import org.chromium.support_lib_boundary.WebViewEngine;

/**
 * The WebView features the app asks about (like androidx.webkit's WebViewFeature and its feature
 * table). A feature is supported when the framework has it from its API level on, or when the
 * installed WebView engine lists it; asking about a feature not in the table throws.
 */
public final class WebFeatureFlags {
    /** Web message listeners: only the WebView engine offers them, never the framework. */
    public static final WebFeatureFlags webMessageListener = new WebFeatureFlags("WEB_MESSAGE_LISTENER", Integer.MAX_VALUE);

    /** The service worker controller: the framework's own from API 24. */
    private static final WebFeatureFlags serviceWorkerBasicUsage = new WebFeatureFlags("SERVICE_WORKER_BASIC_USAGE", 24);

    /**
     * isSupported searches only this array. webMessageListener's Integer.MAX_VALUE makes the SDK
     * check always fail, so the engine's list alone decides for it.
     */
    private static final WebFeatureFlags[] FEATURES = {webMessageListener, serviceWorkerBasicUsage};

    public final String name;
    public final int frameworkSdk;

    public WebFeatureFlags(String name, int frameworkSdk) {
        this.name = name;
        this.frameworkSdk = frameworkSdk;
    }

    public static boolean isSupported(String feature) {
        for (WebFeatureFlags flags : FEATURES) {
            if (flags.name.equals(feature)) {
                // Short-circuits: from API 24 the service worker answer is true without asking the
                // engine.
                return Build.VERSION.SDK_INT >= flags.frameworkSdk || flags.isSupportedByWebView();
            }
        }
        throw new RuntimeException("Unknown feature " + feature);
    }

    public final boolean isSupportedByWebView() {
        // The engine's array is fetched and wrapped anew on every call.
        return Arrays.asList(WebViewEngine.getSupportedFeatures()).contains(name);
    }
}
