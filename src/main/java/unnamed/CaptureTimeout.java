/*
 * Scheduled alongside a capture as the fallback answer.
 */
package unnamed;

import com.valbeza.app.YnShell;

/**
 * Answers a page capture with captured false when the copy has not finished in time; the shared
 * holder keeps it to one reply.
 */
public final class CaptureTimeout implements Runnable {
    public final BooleanHolder resolved;
    public final YnShell shell;
    public final ReplyChannel responder;
    public final int requestId;

    public CaptureTimeout(BooleanHolder resolved, YnShell shell, ReplyChannel responder, int requestId) {
        this.resolved = resolved;
        this.shell = shell;
        this.responder = responder;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Uses the same resolveCapture path as the other answers, with the reason "timeout"; the
        // shared holder lets only the first answer reach the page.
        YnShell.resolveCapture(resolved, shell, responder, requestId, "timeout");
    }
}
