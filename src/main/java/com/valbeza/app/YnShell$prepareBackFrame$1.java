package com.valbeza.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.webkit.WebView;

import unnamed.Intrinsics;
import unnamed.r9;

public final class YnShell$prepareBackFrame$1 extends WebView.VisualStateCallback {

    public final long generation;
    public final YnShell shell;

    public YnShell$prepareBackFrame$1(YnShell shell, long j) {
        super();
        this.shell = shell;
        this.generation = j;
    }

    /**
     * The bitmap, which may be null, is either handed to the layout or recycled; it is never left
     * unowned.
     */
    public static final void applyFrame(YnShell shell, long gestureId, BackContentLayout layout, YnShell.Preview preview, Bitmap bitmap) {
        // Apply only if the same gesture is still tracking on the same history entry.
        if (shell.backGestureId == gestureId && shell.backPhase == YnShell.BackPhase.TRACKING && !shell.isBackPreviewBlocked()
                && shell.historyIndex == shell.backStartIndex && Intrinsics.areEqual(shell.historyKey, shell.backStartKey)) {
            // A native preview needs a captured frame. With webPreview, a null bitmap is expected.
            if (!shell.webPreview && bitmap == null) {
                shell.cancelBackPreview();
                return;
            }
            shell.backFrame = bitmap;
            layout.setPreview(new BackContentLayout.Preview(new Rect(shell.captureRect), preview.bitmap, bitmap));
            layout.setForegroundAlpha(1.0F);
            layout.setShadeColor(shell.shadeColor);
            layout.setShadeAlpha(1.0F);
            // The last progress event is replayed so the preview jumps to the finger's current
            // position.
            r9 event = shell.lastBackEvent;
            if (event != null) {
                shell.updateBackProgress(event);
            }
            shell.showBackPreview();
            layout.invalidate();
            return;
        }
        // Stale or blocked, so the frame is unused and freed here.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public final void onComplete(long j) {
        YnShell shell = this.shell;
        // The request id equals the gesture id, so a callback for an older gesture, a moved
        // history entry or a blocked preview is dropped.
        if (shell.backPhase == YnShell.BackPhase.TRACKING && shell.backGestureId == j && shell.historyIndex == shell.backStartIndex
                && Intrinsics.areEqual(shell.historyKey, shell.backStartKey) && !shell.isBackPreviewBlocked()) {
            YnShell.Preview preview = shell.backPreview;
            if (preview != null) {
                BackContentLayout layout = shell.backLayout;
                if (layout != null) {
                    if (shell.webPreview) {
                        // The page draws its own preview, so nothing is captured; the frame is
                        // applied with a null bitmap.
                        applyFrame(shell, generation, layout, preview, null);
                        return;
                    }
                    shell.capturePage(new Rect(shell.captureRect), new i(shell, generation, layout, preview));
                }
            }
        }
    }
}
