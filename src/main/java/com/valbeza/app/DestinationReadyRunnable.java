package com.valbeza.app;

import unnamed.Intrinsics;
import unnamed.ShellTask;

/**
 * Completes the back gesture once the destination reports. This happens only for the same gesture
 * and history index, and for a matching entry id when live preview is on.
 */
public final class DestinationReadyRunnable implements Runnable {
    public final YnShell shell;
    public final long generation;
    public final int version;
    public final String expectedTitle;

    public DestinationReadyRunnable(YnShell shell, long monotonicGeneration, int checkpoint, String title) {
        this.shell = shell;
        this.generation = monotonicGeneration;
        this.version = checkpoint;
        this.expectedTitle = title;
    }

    @Override
    public void run() {
        int checkpoint = this.version;
        YnShell shell = this.shell;
        String title = this.expectedTitle;
        if (shell.backPhase == YnShell.BackPhase.AWAITING_DESTINATION && shell.gestureId == generation && shell.backIndex == checkpoint && (!shell.predictiveBackLive || Intrinsics.areEqual(shell.currentEntryId, title))) {
            // Computed before resetBackGesture runs, so the decision reflects the shell's state when
            // the destination reported.
            boolean newTabAvailable = shell.deferredBackCommit && shell.canGoBack && !shell.isBackPreviewBlocked();
            shell.resetBackGesture();
            if (newTabAvailable)
                shell.handler.post(new ShellTask(shell, 4));
        }
    }
}
