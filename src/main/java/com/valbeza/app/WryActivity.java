/*
 * Wires the Rust core into the activity once the host has set itself up: the lifecycle observer is
 * added before the core builds the window.
 */
package com.valbeza.app;

import android.os.Bundle;

import unnamed.ActivityHost;

/**
 * wry's activity base. On creation it registers the Rust core's lifecycle observer with its
 * lifecycle and has the core build its window there; the core hands the web view it
 * created back through {@link #attachWebView}.
 */
public abstract class WryActivity extends ActivityHost {
    /**
     * Whether wry's own back handling (going back in the web view) is wanted; an activity that
     * answers back itself says no.
     */
    public abstract boolean isBackHandled();

    /** Takes the web view the Rust core created for this activity. */
    public abstract void attachWebView(RustWebView webView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host's onCreate marks the lifecycle created first, so the observer added next is
        // brought up to the created state as it registers.
        super.onCreate(savedInstanceState);
        lifecycle.addObserver(WryLifecycleObserver.INSTANCE);
        // This runs after the observer is added, so the core builds its window with its lifecycle
        // observer already in place.
        Rust.onActivityCreate(this);
    }
}
