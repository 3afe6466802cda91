/*
 * Carries everything a capture needs across the frame delay, then starts the pixel copy.
 */
package unnamed;

import android.graphics.Rect;

import com.valbeza.app.CapturePageCallback;
import com.valbeza.app.YnShell;

/**
 * Copies the page's viewport for a capture, on the frame after the engine drew it; the bitmap
 * goes to a {@link CapturePageCallback} with the capture's values.
 */
public final class CapturePixelsRunnable implements Runnable {
    public final int index;
    public final int width;
    public final int height;
    public final int requestId;
    /**
     * Generation counters from when the capture was scheduled, handed to the callback unchanged.
     */
    public final long captureGeneration;
    public final long viewportGeneration;
    public final ReplyChannel responder;
    /**
     * Shared with timeout, so whichever of the copy and the timeout answers first is the only
     * reply.
     */
    public final BooleanHolder resolved;
    public final CaptureTimeout timeout;
    public final Rect bounds;
    public final YnShell shell;
    public final String entryId;

    public CapturePixelsRunnable(int index, int width, int height, int requestId, long captureGeneration, long viewportGeneration,
            ReplyChannel responder, BooleanHolder resolved, CaptureTimeout timeout, Rect bounds, YnShell shell, String entryId) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.requestId = requestId;
        this.captureGeneration = captureGeneration;
        this.viewportGeneration = viewportGeneration;
        this.responder = responder;
        this.resolved = resolved;
        this.timeout = timeout;
        this.bounds = bounds;
        this.shell = shell;
        this.entryId = entryId;
    }

    @Override
    public final void run() {
        // The copy finishes later through the callback, which gets every captured value, including
        // responder and the shared resolved holder, so it can answer the page itself.
        shell.copyPixels(bounds, new CapturePageCallback(index, width, height, requestId, captureGeneration, viewportGeneration,
                responder, resolved, timeout, bounds, shell, entryId));
    }
}
