package com.valbeza.app;

/** Ends the back preview if the destination has not reported in time. */
public final class DestinationTimeoutRunnable implements Runnable {
    public final YnShell shell;
    public final long generation;

    public DestinationTimeoutRunnable(YnShell shell, long generation) {
        this.shell = shell;
        this.generation = generation;
    }

    @Override
    public void run() {
        long generation = this.generation;
        YnShell shell = this.shell;
        // A timer left from an earlier gesture, or one that fires after the phase has changed,
        // does nothing.
        if (shell.gestureId == generation && shell.backPhase == YnShell.BackPhase.AWAITING_DESTINATION) {
            shell.resetBackGesture();
        }
    }
}
