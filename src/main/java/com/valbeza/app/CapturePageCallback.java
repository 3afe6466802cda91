/*
 * Handles the bitmap from one page capture. If the capture is unresolved and still current, a null
 * bitmap replies "failed". Otherwise the bitmap is stored as a preview under the page index, the
 * shell's preview map is trimmed, and the reply is "captured". If the capture is stale or already
 * resolved, the bitmap is recycled, and "superseded" is sent only when nothing has resolved the
 * capture yet. The resolved holder, the timeout and the reply channel all come from the request
 * that started this capture.
 */
package com.valbeza.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Objects;

import unnamed.BooleanHolder;
import unnamed.CaptureTimeout;
import unnamed.Iterables;
import unnamed.ReplyChannel;
import unnamed.ValueHandler;
import unnamed.Done;

/*
 * Stores a captured page bitmap as a back preview and trims older previews
 * until at most three remain within the byte budget.
 */
public final class CapturePageCallback implements ValueHandler {
    public final BooleanHolder resolved;
    public final YnShell shell;
    public final CaptureTimeout timeout;
    public final int index;
    public final String entryId;
    public final int width;
    public final int height;
    public final long captureGeneration;
    public final long viewportGeneration;
    public final Rect bounds;
    public final ReplyChannel responder;
    public final int requestId;

    public CapturePageCallback(int index, int width, int height, int requestId, long captureGeneration, long viewportGeneration, ReplyChannel responder, BooleanHolder resolved, CaptureTimeout timeout, Rect bounds, YnShell shell, String entryId) {
        this.resolved = resolved;
        this.shell = shell;
        this.timeout = timeout;
        this.index = index;
        this.entryId = entryId;
        this.width = width;
        this.height = height;
        this.captureGeneration = captureGeneration;
        this.viewportGeneration = viewportGeneration;
        this.bounds = bounds;
        this.responder = responder;
        this.requestId = requestId;
    }

    @Override
    public Object invoke(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        // Results from an outdated capture, or results arriving after the capture was resolved, are
        // discarded below.
        if (!resolved.value && YnShell.isCaptureCurrent(captureGeneration, shell, viewportGeneration, index, entryId, bounds, width, height)) {
            // A result has arrived for a current capture, so the pending timeout is taken off the
            // shell's handler before replying.
            shell.handler.removeCallbacks(timeout);
            if (bitmap == null) {
                YnShell.resolveCapture(resolved, shell, responder, requestId, "failed");
            } else {
                // put returns the preview previously stored at this index, if any, and that one
                // goes to recyclePreview because the new preview replaces it.
                shell.recyclePreview(shell.previews.put(index, new YnShell.Preview(bitmap, Objects.requireNonNull(entryId), width, height)));
                // Drops entries in key order until one is left, or until at most three are left
                // whose combined allocation is within 50331648 bytes. For example, five small
                // previews shrink to three, while two previews over the budget shrink to one,
                // which is kept whatever its size. The entry just stored can be the one removed if
                // its key comes first.
                while (shell.previews.size() > 1) {
                    if (shell.previews.size() <= 3) {
                        long totalBytes = 0L;
                        for (YnShell.Preview preview : shell.previews.values())
                            totalBytes += preview.bitmap.getAllocationByteCount();
                        if (totalBytes <= 50331648L)
                            break;
                    }
                    shell.recyclePreview(shell.previews.remove(Iterables.first(shell.previews.keySet())));
                }
                YnShell.resolveCapture(resolved, shell, responder, requestId, "captured");
            }
        } else {
            // Nothing in this branch keeps the bitmap, so it is recycled here rather than left for
            // later.
            if (bitmap != null)
                bitmap.recycle();
            if (!resolved.value) {
                YnShell.resolveCapture(resolved, shell, responder, requestId, "superseded");
            }
        }
        return Done.INSTANCE;
    }
}
