/*
 * Delayed releases of the back preview, each checked against the gesture id it was scheduled for.
 */
package unnamed;

import com.valbeza.app.YnShell;

/**
 * Ends the preview kept for a web-rendered gesture, if it is still the one kept for that gesture
 * id. 0: the page did not report the release within 750 ms; 1: the page reported it and its next
 * frame is drawn.
 */
public final class GestureRunnable implements Runnable {
    public final int which;
    public final long gestureId;
    public final YnShell shell;

    public GestureRunnable(int which, long gestureId, YnShell shell) {
        this.which = which;
        this.gestureId = gestureId;
        this.shell = shell;
    }

    @Override
    public final void run() {
        switch (which) {
            case 0:
                // The page did not release the preview in time.
                if (shell.backPreviewGestureId == gestureId) {
                    // A newer gesture keeps its own preview id; without the check, a late timer
                    // would clear the newer preview.
                    shell.clearPreview();
                }
                return;
            default:
                // The page released the preview and has drawn its own content again.
                if (shell.backPreviewGestureId == gestureId) {
                    // The same check, because the page's release can arrive after another gesture
                    // has started its own preview.
                    shell.clearPreview();
                }
                return;
        }
    }
}
