/*
 * Bodies run on whatever thread the shell's handler serves, and values other than 1 and 2 do
 * nothing.
 */
package unnamed;

import com.valbeza.app.YnShell;

/**
 * Shell steps posted to its handler; the int picks the body. 1 follows the page's hello once its
 * reply is sent: the back callback now follows the page's history, and the page, now the bridge's
 * responder, is told what it missed before (the layout and presentation, and a share waiting for
 * it). 2 finishes a committed back gesture that a page change abandoned: the page is asked to go
 * back, as the commit animation's end would have done.
 */
public final class ShellRunnable implements Runnable {
    public final YnShell shell;
    public final int which;

    public ShellRunnable(YnShell shell, int which) {
        this.shell = shell;
        this.which = which;
    }

    @Override
    public final void run() {
        switch (which) {
            case 1:
                shell.updateBackCallbackEnabled();
                shell.notifyLayout();
                // The share receiver's step 2 runs inline rather than being posted, so it happens
                // in this same turn, after the layout notice.
                new TaskRunnable(2, shell.activity.getShareReceiver()).run();
                break;
            case 2:
                shell.requestBackNavigation();
                break;
        }
    }
}
