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
    public final BooleanHolder state;
    public final YnShell shell;
    public final CaptureTimeout timeout;
    public final int pageKey;
    public final String pageUri;
    public final int width;
    public final int height;
    public final long session;
    public final long generation;
    public final Rect bounds;
    public final ReplyChannel callback;
    public final int handle;

    public CapturePageCallback(int pageId, int frameWidth, int frameHeight, int snapshotHandle, long pageEpoch, long sessionToken, ReplyChannel completion, BooleanHolder budget, CaptureTimeout timeout, Rect capturedBounds, YnShell shell, String uri) {
        this.state = budget;
        this.shell = shell;
        this.timeout = timeout;
        this.pageKey = pageId;
        this.pageUri = uri;
        this.width = frameWidth;
        this.height = frameHeight;
        this.session = pageEpoch;
        this.generation = sessionToken;
        this.bounds = capturedBounds;
        this.callback = completion;
        this.handle = snapshotHandle;
    }

    @Override
    public Object invoke(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        final var state = this.state;
        final YnShell shell = CapturePageCallback.this.shell;
        final ReplyChannel callback = this.callback;
        final int handle = CapturePageCallback.this.handle;
        // Results from an outdated capture, or results arriving after the budget has finished, are
        // discarded below.
        if (!state.value && YnShell.isCaptureCurrent(session, shell, generation, pageKey, pageUri, bounds, width, height)) {
            // The pending timeout is removed first so it cannot also report this capture.
            shell.handler.removeCallbacks(CapturePageCallback.this.timeout);
            if (bitmap == null) {
                YnShell.resolveCapture(state, shell, callback, handle, "failed");
            } else {
                // put returns any preview already stored for this page, and that older preview is
                // released.
                shell.recyclePreview((YnShell.Preview) shell.previews.put(pageKey, new YnShell.Preview(bitmap, Objects.requireNonNull(pageUri), width, height)));
                // Never drops below one preview. The loop stops only when three or fewer remain
                // and their total is at most 50,331,648 bytes (48 MiB). For example, three 20 MiB
                // previews (60 MiB) still force one removal.
                while (shell.previews.size() > 1) {
                    if (shell.previews.size() <= 3) {
                        long totalBytes = 0L;
                        for (Object preview : shell.previews.values())
                            totalBytes += ((YnShell.Preview) preview).bitmap.getAllocationByteCount();
                        if (totalBytes <= 50331648L)
                            break;
                    }
                    // Removes whichever entry comes first in the map's key order.
                    shell.recyclePreview((YnShell.Preview) shell.previews.remove(Iterables.first(shell.previews.keySet())));
                }
                YnShell.resolveCapture(state, shell, callback, handle, "captured");
            }
        } else {
            // A discarded bitmap is recycled here because no preview keeps it.
            if (bitmap != null)
                bitmap.recycle();
            // "superseded" is reported only if nothing has finished this capture yet.
            if (!state.value) {
                YnShell.resolveCapture(state, shell, callback, CapturePageCallback.this.handle, "superseded");
            }
        }
        return Done.INSTANCE;
    }
}
