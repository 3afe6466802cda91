// Stand-in for the Rust core (the app's native library, built with Tauri/wry from Rust sources that
// are not in this project). It takes the page's ipc messages and the lifecycle hooks and, as the
// core does, creates the window's web view and hands it to the activity.
package com.valbeza.app;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Rust core as the Java side calls it. What reaches it is kept for the caller to read:
 * {@link #ipcMessages} (each as {webViewId, url, message}) and the lifecycle hooks that ran.
 */
public final class Rust {
    /** The label of the core's one window; its web view carries it as its id. */
    public static final String MAIN_WINDOW = "main";

    /** Every ipc message received, in order: {webViewId, url, message}. */
    public static final List<String[]> ipcMessages = new CopyOnWriteArrayList<>();

    /** Set when an activity's creation reached the core: its runtime is up. */
    public static volatile boolean created;

    /** Set right after {@link #created}: wry's part of the core is up. */
    public static volatile boolean wryCreated;

    /** The web view the core made last, or null before the first activity. */
    public static volatile RustWebView webView;

    /** A message the page posted through the view's ipc object, with the view's id and URL. */
    public static void ipc(String webViewId, String url, String message) {
        // The message is only kept in the list here; nothing acts on it or replies to the page.
        ipcMessages.add(new String[] {webViewId, url, message});
    }

    /** An activity was created (the lifecycle observer's create): the core starts its runtime. */
    public static void onFirstActivityCreate() {
        // Only a flag is set here; no runtime starts.
        created = true;
    }

    /** Called after {@link #onFirstActivityCreate}: wry sets itself up. */
    public static void onFirstActivityCreateWry() {
        wryCreated = true;
    }

    /**
     * An activity was created: the core builds its window there. Like the core's event loop, it
     * creates the web view on the main thread after the activity's onCreate has returned, then
     * hands it to the activity.
     */
    public static void onActivityCreate(WryActivity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                RustWebView view = new RustWebView(activity, MAIN_WINDOW);
                webView = view;
                activity.attachWebView(view);
            }
        });
    }
}
