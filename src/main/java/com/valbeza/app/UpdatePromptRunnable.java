/*
 * Decides whether to show the app update prompt and, when the page can take it, sends the shell an
 * app_update event with the version name and code. It runs on the checker's main handler. When the
 * page is busy, unfocused or covered by the keyboard, it reposts the checker's bridge runnable to
 * retry in 5 seconds. It stops without reposting once checking ends, a download starts, the
 * activity finishes, a prompt is already marked ready, or the update is missing or not newer than
 * the skipped version.
 */
package com.valbeza.app;

import org.json.JSONObject;

import unnamed.Intrinsics;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class UpdatePromptRunnable implements Runnable {
    public final AppUpdateChecker checker;

    public UpdatePromptRunnable(AppUpdateChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void run() {
        try {
            AppUpdateChecker self = checker;
            MainActivity activity = self.activity;
            if (!self.checking || self.downloading || activity.isFinishing() || self.ready) return;
            AppUpdateChecker.Update update = self.pendingUpdate;
            // A missing skipped-version preference reads as -1, so any update code above -1
            // passes.
            if (update == null || update.code <= self.preferences.getInt("skipped-version", -1)) {
                return;
            }
            if (activity.hasWindowFocus()) {
                YnShell shell = activity.shell;
                if (shell != null) {
                    String version = update.version;
                    // Only prompt while the page is idle and nothing else covers it.
                    if (shell.appUpdatesEnabled && shell.bridgeResponder != null && !shell.fullscreen && !shell.playing && !shell.overlay
                            && !shell.pipRequested && !shell.activity.isInPictureInPictureMode()
                            && shell.backPhase == YnShell.BackPhase.IDLE && !shell.localBack) {
                        RustWebView webView = shell.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        WindowInsetsCompat state = ViewCompat.getRootWindowInsets(webView);
                        // Type mask 8 is the input-method (keyboard) inset, so the event is held
                        // back while the keyboard is visible.
                        if (state == null || !state.isVisible(8)) {
                            shell.sendEvent("app_update", new JSONObject()
                                    .put("version", version)
                                    .put("versionCode", update.code));
                            // If the responder went away during sendEvent, the prompt is not
                            // marked ready and the retry below runs.
                            if (shell.bridgeResponder != null) {
                                self.ready = true;
                                return;
                            }
                        }
                    }
                }
            }
            self.mainHandler.postDelayed(self.bridge, 5_000);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
