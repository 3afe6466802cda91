/*
 * Turns a WebView visual-state completion into a back-preview frame in BackContentLayout.
 * onComplete checks that the same gesture is still tracking on the same history entry. It then
 * applies the frame with no bitmap when the page draws its own preview, or asks the shell to copy
 * the viewport pixels, with PreparedFrameCallback carrying the same generation and layout onward.
 * applyFrame repeats the staleness checks because the copy finishes later. It then installs the
 * bitmap, sets the shade, replays the last progress event and notifies the page.
 */
package com.valbeza.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.webkit.WebView;

import androidx.activity.BackEventCompat;

import unnamed.Intrinsics;

public final class BackFrameVisualStateCallback extends WebView.VisualStateCallback {

    /**
     * Gesture id at the time the frame was requested, passed to applyFrame as gestureId so that a
     * frame finishing after a newer gesture has started is recycled rather than shown.
     */
    public final long generation;
    public final YnShell shell;

    public BackFrameVisualStateCallback(YnShell shell, long generation) {
        super();
        this.shell = shell;
        this.generation = generation;
    }

    /**
     * The bitmap, which may be null, is either handed to the layout or recycled; it is never left
     * unowned.
     */
    public static final void applyFrame(YnShell shell, long gestureId, BackContentLayout layout, YnShell.Preview preview, Bitmap bitmap) {
        // Apply only if the same gesture is still tracking on the same history entry.
        if (shell.gestureId == gestureId && shell.backPhase == YnShell.BackPhase.TRACKING && !shell.isBackPreviewBlocked()
                && shell.backIndex == shell.backStartIndex && Intrinsics.areEqual(shell.currentEntryId, shell.backStartEntryId)) {
            // A native preview needs a captured frame. With predictiveBackWeb, a null bitmap is expected.
            if (!shell.predictiveBackWeb && bitmap == null) {
                // The gesture is reset instead of showing a preview without a frame, and a null
                // bitmap needs no recycling.
                shell.resetBackGesture();
                return;
            }
            // The shell keeps this bitmap reference, and the same bitmap is also given to the
            // layout's Preview below.
            shell.backBitmap = bitmap;
            layout.setPreview(new BackContentLayout.Preview(new Rect(shell.viewportRect), preview.bitmap, bitmap));
            layout.setForegroundAlpha(1.0F);
            layout.setShadeColor(shell.systemBarBackground);
            layout.setShadeAlpha(1.0F);
            // The last progress event is replayed so the preview jumps to the finger's current
            // position.
            BackEventCompat event = shell.backProgress;
            if (event != null) {
                shell.applyBackProgress(event);
            }
            shell.sendBackPreviewFrame();
            layout.invalidate();
            return;
        }
        // Stale or blocked, so the frame is unused and freed here.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public final void onComplete(long gestureId) {
        YnShell shell = this.shell;
        // The request id equals the gesture id, so a callback for an older gesture, a moved
        // history entry or a blocked preview is dropped.
        if (shell.backPhase == YnShell.BackPhase.TRACKING && shell.gestureId == gestureId && shell.backIndex == shell.backStartIndex
                && Intrinsics.areEqual(shell.currentEntryId, shell.backStartEntryId) && !shell.isBackPreviewBlocked()) {
            YnShell.Preview preview = shell.currentPreview;
            if (preview != null) {
                BackContentLayout layout = shell.backContentLayout;
                if (layout != null) {
                    if (shell.predictiveBackWeb) {
                        // The page draws its own preview, so nothing is captured; the frame is
                        // applied with a null bitmap.
                        applyFrame(shell, generation, layout, preview, null);
                        return;
                    }
                    shell.copyPixels(new Rect(shell.viewportRect), new PreparedFrameCallback(shell, generation, layout, preview));
                }
            }
        }
    }
}
