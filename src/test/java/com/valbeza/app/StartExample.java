/*
 * Launches MainActivity through PageHarness, then prints the URL its web view was last asked to
 * load and the bridge's reply to a hello call.
 */
package com.valbeza.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README runs it: launches MainActivity as the launcher does, then prints the
 * URL the view loaded and the bridge's reply to the page's hello.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        PageHarness app = new PageHarness();
        // The shadow records loadUrl calls, since Robolectric's WebView loads no page.
        System.out.println("Loaded: " + shadowOf(app.activity.shell.webView).getLastLoadedUrl());
        System.out.println("hello -> " + app.call("hello"));
    }
}
