// Stand-in for the WebView engine's support-library glue (Chromium's SupportLibWebViewChromium and
// its provider factory inside the WebView APK; neither that APK nor androidx.webkit is served here,
// and Robolectric's WebView runs no page). It keeps each view's message listeners and plays the
// page's side of them: the caller posts what the page's script would post and reads what comes back.
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine side of one web view ({@link #forWebView}). Listeners added with
 * {@link #addWebMessageListener} are kept by object name in {@link #listeners}. The page's side:
 * {@link #jsObject} gives the object as a main frame at an origin sees it (null when it is not
 * injected there); its {@link JsObject#postMessage} delivers to the listener on the main looper,
 * and every message native code posts back to that object lands in {@link JsObject#received}.
 */
public final class WebViewEngine implements WebViewProviderBoundaryInterface {
    /** The support-library features this engine implements, as the WebView APK lists them. */
    private static final String[] FEATURES = {"WEB_MESSAGE_LISTENER"};

    private static final Map<WebView, WebViewEngine> ENGINES = new WeakHashMap<>();

    private static final Method ON_POST_MESSAGE;

    static {
        try {
            ON_POST_MESSAGE = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class,
                    InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final WebView webView;

    /** The injected objects by name. */
    public final Map<String, Listener> listeners = new LinkedHashMap<>();

    private final Handler uiThread = new Handler(Looper.getMainLooper());

    private WebViewEngine(WebView webView) {
        this.webView = webView;
    }

    /** The support-library features the installed engine offers. */
    public static String[] getSupportedFeatures() {
        // The list here is fixed at one feature, whereas the WebView APK lists every
        // support-library feature it implements.
        return FEATURES.clone();
    }

    /** The engine side of a view; the same one for every call with that view. */
    public static synchronized WebViewEngine forWebView(WebView webView) {
        WebViewEngine engine = ENGINES.get(webView);
        if (engine == null) {
            engine = new WebViewEngine(webView);
            ENGINES.put(webView, engine);
        }
        return engine;
    }

    /**
     * Rules are "*" or an origin (scheme://host[:port]); anything else is refused, as is a second
     * object under a name already added.
     */
    @Override
    public synchronized void addWebMessageListener(String jsObjectName, String[] allowedOriginRules,
            InvocationHandler listener) {
        if (jsObjectName == null || allowedOriginRules == null || listener == null) {
            throw new NullPointerException();
        }
        for (String rule : allowedOriginRules) {
            Uri uri = Uri.parse(rule);
            if (!rule.equals("*") && (uri.getScheme() == null || uri.getHost() == null
                    || !(uri.getPath() == null || uri.getPath().isEmpty()) || uri.getQuery() != null)) {
                throw new IllegalArgumentException("allowedOriginRules " + rule + " is invalid");
            }
        }
        if (listeners.containsKey(jsObjectName)) {
            throw new IllegalArgumentException(jsObjectName + " was already added.");
        }
        listeners.put(jsObjectName, new Listener(jsObjectName, allowedOriginRules.clone(), listener));
    }

    @Override
    public synchronized void removeWebMessageListener(String jsObjectName) {
        listeners.remove(jsObjectName);
    }

    /**
     * The page's side: the object named jsObjectName as a main frame loaded from origin (such as
     * "https://app-host.example") has it, or null when no listener injects it there. Each call
     * stands for a new page load, with its own reply channel.
     */
    public synchronized JsObject jsObject(String jsObjectName, String origin) {
        Listener listener = listeners.get(jsObjectName);
        if (listener == null || !listener.allows(origin)) {
            return null;
        }
        return new JsObject(listener, origin);
    }

    /** One injected object: its name, origin rules and the app's listener. */
    public static final class Listener {
        public final String jsObjectName;
        public final String[] allowedOriginRules;
        public final InvocationHandler handler;

        Listener(String jsObjectName, String[] allowedOriginRules, InvocationHandler handler) {
            this.jsObjectName = jsObjectName;
            this.allowedOriginRules = allowedOriginRules;
            this.handler = handler;
        }

        public boolean allows(String origin) {
            for (String rule : allowedOriginRules) {
                if (rule.equals("*") || rule.equals(origin)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The injected object as one page (a main frame) sees it. */
    public final class JsObject {
        public final Listener listener;
        public final String origin;

        /** What native code posted to this object (replies and events), in the order it came. */
        public final List<String> received = new CopyOnWriteArrayList<>();

        JsObject(Listener listener, String origin) {
            this.listener = listener;
            this.origin = origin;
        }

        /**
         * What the page's script does with {@code obj.postMessage(message)}: the engine hands the
         * message and a reply proxy to the listener on the UI thread (the main looper runs it).
         * Once the listener is removed, what the page still posts reaches it no longer.
         */
        public void postMessage(String message) {
            synchronized (WebViewEngine.this) {
                if (listeners.get(listener.jsObjectName) != listener) {
                    return;
                }
            }
            InvocationHandler data = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getData") ? message : null;
                }
            };
            InvocationHandler reply = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("postMessage")) {
                        received.add((String) args[0]);
                    }
                    return null;
                }
            };
            // isMainFrame is always true here, whereas the engine also delivers posts from
            // subframes and passes false for them.
            Object[] arguments = {webView, data, Uri.parse(origin), true, reply};
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.handler.invoke(null, ON_POST_MESSAGE, arguments);
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }
            });
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
