/*
 * Drives MainActivity through its lifecycle with the shared page harness and checks what each step
 * leaves behind. One test posts through the "ipc" JavaScript interface and reads the entries
 * recorded in Rust.ipcMessages. Another pauses, resumes and reconfigures the activity while
 * watching the update checker and the events sent to the page. The last destroys activities and
 * checks that listeners, receivers, executors and the PluginManager registration are all released.
 * PageHarness.idle runs posted main-looper work, so assertions after a resume or a configuration
 * change only hold once it has run.
 */
package com.valbeza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;

import app.tauri.plugin.PluginManager;

import org.chromium.support_lib_boundary.WebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void ipcCarriesTheViewIdAndUrlToTheCore() {
        RustWebView view = new PageHarness().activity.shell.webView;
        Ipc ipc = (Ipc) shadowOf(view).getJavascriptInterface("ipc");
        // The interface reports the URL of the last started page, so starting one first fixes the
        // second field of the recorded entry.
        view.getWebViewClient().onPageStarted(view, "https://app-host.example/p", null);
        int before = Rust.ipcMessages.size();
        ipc.postMessage("{\"cmd\":1}");
        // A null message is expected to be dropped: the two posts add only one entry.
        ipc.postMessage(null);
        assertEquals(before + 1, Rust.ipcMessages.size());
        // Each entry holds the view label, the page URL and the raw message, in that order.
        assertArrayEquals(new String[] {"main", "https://app-host.example/p", "{\"cmd\":1}"}, Rust.ipcMessages.get(before));
    }

    @Test
    public void pauseResumeAndConfigurationChange() throws Exception {
        PageHarness app = new PageHarness();
        // After the page has said hello, the checker is expected to be running with its bridge
        // callback queued on the main handler.
        app.call("hello");
        AppUpdateChecker checker = (AppUpdateChecker) app.activity.updateCheckerLazy.getValue();
        assertTrue(checker.checking && checker.mainHandler.hasCallbacks(checker.bridge));
        app.controller.pause();
        assertFalse(checker.checking || checker.mainHandler.hasCallbacks(checker.bridge));
        WindowManager.LayoutParams attributes = app.activity.getWindow().getAttributes();
        // Clearing the cutout mode lets the check after resume prove that resume writes the
        // shell's mode back to the window.
        attributes.layoutInDisplayCutoutMode = 0;
        // The counts are taken before resume because the page's event list only grows; resume
        // should add exactly one of each.
        int palettes = app.events("system_palette").size();
        int presentations = app.events("presentation").size();
        app.controller.resume();
        PageHarness.idle();
        assertTrue(checker.checking && checker.mainHandler.hasCallbacks(checker.bridge));
        assertEquals(app.activity.shell.cutoutMode, attributes.layoutInDisplayCutoutMode);
        assertEquals(palettes + 1, app.events("system_palette").size());
        assertEquals(presentations + 1, app.events("presentation").size());
        Configuration night = new Configuration(app.activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // A night-mode configuration change is expected to send one more palette, making two since
        // the count was taken.
        app.controller.configurationChange(night);
        PageHarness.idle();
        assertEquals(palettes + 2, app.events("system_palette").size());
    }

    @Test
    public void destroyDisposesTheShellAndReleasesThePluginManager() throws Exception {
        // PluginManager keeps static state shared by every test in the JVM, so it is cleared
        // first.
        PluginManager.activities.clear();
        PageHarness first = new PageHarness();
        PageHarness app = new PageHarness();
        // The newest activity becomes the current one, and destroying it must hand the slot back
        // to the first.
        assertSame(app.activity, PluginManager.activity);
        MainActivity activity = app.activity;
        YnShell shell = activity.shell;
        NativeCast cast = activity.getCast();
        AppUpdateChecker checker = (AppUpdateChecker) activity.updateCheckerLazy.getValue();
        // The full pause, stop, destroy sequence is the one the platform runs, so each release
        // below is checked after a real destroy.
        app.controller.pause().stop().destroy();
        assertTrue(WebViewEngine.forWebView(shell.webView).listeners.isEmpty());
        assertNull(PageHarness.EngineServiceWorkers.client);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.valbeza.app.MEDIA_ACTION")).contains(shell.mediaReceiver));
        assertTrue(activity.shareReceiver.executor.isShutdown() && activity.imageSaver.executor.isShutdown());
        assertTrue(checker.executor.isShutdown() && !checker.mainHandler.hasCallbacks(checker.bridge));
        assertFalse(cast.castContext.sessions.listeners.contains(cast.sessionListener));
        assertTrue(cast.stateSuppressed && cast.routeView.getParent() == null);
        assertSame(first.activity, PluginManager.activity);
        assertFalse(PluginManager.activities.containsKey(activity));
        first.controller.pause().stop().destroy();
        // Once no activity remains, the current slot is null.
        assertNull(PluginManager.activity);
    }
}
