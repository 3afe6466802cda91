/*
 * Launches MainActivity through PageHarness and checks what the start wires up: window contrast
 * flags, both Rust core hooks, the web view with its ipc interface and clients, back handling, the
 * media receiver, the injected native object, the first URL and the plugin manager entry. The core
 * creates the web view in a task posted to the main looper, so these checks expect that task to
 * have run once PageHarness returns.
 */
package com.valbeza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import app.tauri.plugin.PluginManager;

import org.chromium.support_lib_boundary.WebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheShellOnTheAppPage() {
        // The flags are static and an earlier start may have left them true, so they are cleared
        // before this launch.
        Rust.created = Rust.wryCreated = false;
        PageHarness app = new PageHarness();
        MainActivity activity = app.activity;
        YnShell shell = activity.shell;
        assertFalse(activity.getWindow().isStatusBarContrastEnforced());
        assertTrue(activity.getWindow().isNavigationBarContrastEnforced());
        assertTrue(Rust.created && Rust.wryCreated);
        RustWebView view = Rust.webView;
        assertSame(view, shell.webView);
        assertTrue(shadowOf(view).getJavascriptInterface("ipc") instanceof Ipc);
        NavigationWebViewClient navigation = (NavigationWebViewClient) view.getWebViewClient();
        // The installed client is a NavigationWebViewClient that wraps the core's
        // RustWebViewClient in its client field.
        assertTrue(navigation.client instanceof RustWebViewClient);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(shell.backContentLayout, content.getChildAt(0));
        assertSame(shell.backContentLayout, view.getParent());
        assertTrue(activity.backCallbacks.contains((ShellBackCallback) shell.backCallback));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.valbeza.app.MEDIA_ACTION")).contains(shell.mediaReceiver));
        WebViewEngine engine = WebViewEngine.forWebView(view);
        // The object is injected only for the listed origin, so any other origin gets null from
        // the engine stub.
        assertNotNull(engine.jsObject("YapNationNative", "https://app-mirror.example"));
        assertNull(engine.jsObject("YapNationNative", "https://other.example"));
        assertEquals("https://app-host.example/", shadowOf(view).getLastLoadedUrl());
        assertSame(activity, PluginManager.activity);
        assertTrue(PluginManager.activities.containsKey(activity));
    }
}
