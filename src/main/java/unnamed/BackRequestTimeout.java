/*
 * A delayed fallback that carries the ids it was scheduled for.
 */
package unnamed;

import com.valbeza.app.YnShell;

/**
 * Runs the native back once if the page has not answered the back request within its time: only
 * for the same request and gesture, and only while the request still waits for its answer.
 */
public final class BackRequestTimeout implements Runnable {
    public final int requestId;
    public final long gestureId;
    public final YnShell shell;

    public BackRequestTimeout(int requestId, long gestureId, YnShell shell) {
        this.requestId = requestId;
        this.gestureId = gestureId;
        this.shell = shell;
    }

    @Override
    public final void run() {
        // A newer request or gesture changes the shell's ids, and an answered request clears
        // backRequestPending, so a stale timeout does nothing.
        if (shell.requestId == requestId && shell.gestureId == gestureId && shell.backRequestPending) {
            // Cleared first, so the request now counts as answered and a second run of this
            // timeout does nothing.
            shell.backRequestPending = false;
            shell.handleBackPressed();
        }
    }
}
