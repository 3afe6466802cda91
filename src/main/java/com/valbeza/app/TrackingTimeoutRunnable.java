/*
 * A delayed check that resets the back gesture only while the same gestureId is still in TRACKING
 * and the layout has no preview; a newer gesture or a shown preview leaves the state alone.
 */
package com.valbeza.app;

/** Ends a back gesture that is still tracking without a preview. */
public final class TrackingTimeoutRunnable implements Runnable {
    public final YnShell shell;
    public final long generation;
    public final BackContentLayout layout;

    public TrackingTimeoutRunnable(YnShell shell, long token, BackContentLayout backContentLayout) {
        this.shell = shell;
        this.generation = token;
        this.layout = backContentLayout;
    }

    @Override
    public void run() {
        if (shell.gestureId == generation && shell.backPhase == YnShell.BackPhase.TRACKING && layout.getPreview() == null)
            shell.resetBackGesture();
    }
}
