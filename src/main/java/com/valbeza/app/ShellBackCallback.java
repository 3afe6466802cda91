/*
 * Drives the system back gesture through four callbacks: started, progressed, pressed and
 * cancelled. Each first checks whether the swipe began on the mini player, which is then only
 * restored. Otherwise, a page that set a gesture target with progress enabled receives start,
 * progress, commit or cancel events through WebBackGesture. If neither applies, the shell runs a
 * native preview that tracks the finger in BackContentLayout. handleOnBackStarted sets the state
 * the other callbacks read: miniPlayerBack, the current web gesture, or the TRACKING phase with
 * the start index, entry ids and preview.
 */
package com.valbeza.app;

import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import androidx.activity.BackEventCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

import unnamed.BackCallbackRegistry;
import unnamed.Intrinsics;
import unnamed.ShadeFadeUpdate;
import unnamed.ShellAction;

public final class ShellBackCallback extends BackCallbackRegistry {

    public final YnShell shell;

    public ShellBackCallback(YnShell shell) {
        super(false);
        this.shell = shell;
    }

    @Override
    public final void handleOnBackCancelled() {
        YnShell shell = this.shell;
        if (!shell.miniPlayerBack) {
            // When cancelGesture returns true, only the callback state is refreshed and the native
            // preview branch is skipped.
            if (WebBackGesture.cancelGesture(shell.getWebBackGesture())) {
                shell.updateBackCallbackEnabled();
                return;
            }
            // In any phase other than TRACKING, a cancel does nothing more.
            if (shell.backPhase == YnShell.BackPhase.TRACKING) {
                BackContentLayout layout = shell.backContentLayout;
                if (layout != null) {
                    // No preview frame is shown yet, so there is nothing to animate; the preview
                    // is dropped at once.
                    if (layout.getPreview() == null) {
                        shell.resetBackGesture();
                        return;
                    }
                    // The phase leaves TRACKING before animating, so progress events no longer
                    // move the layout.
                    shell.backPhase = YnShell.BackPhase.CANCELLING;
                    // Start values come from the layout's current transform, so the animation
                    // continues from where the finger left it.
                    float contentScale = layout.getContentScale();
                    float contentTranslationX = layout.getContentTranslationX();
                    float contentTranslationY = layout.getContentTranslationY();
                    float shadeAlpha = layout.getShadeAlpha();
                    shell.animateBack(220L, new ShadeFadeUpdate(layout, contentScale, contentTranslationX, contentTranslationY, shadeAlpha),
                            new ShellAction(shell, 1));
                }
            }
            return;
        }
        // A swipe that began on the mini player only restores it. Clearing the flag lets the next
        // gesture start fresh.
        shell.miniPlayerBack = false;
        shell.sendEvent("restore_mini_player", new JSONObject());
        shell.updateBackCallbackEnabled();
    }

    @Override
    public final void handleOnBackPressed() {
        YnShell shell = this.shell;
        // A swipe that began on the mini player never triggers navigation.
        if (!shell.miniPlayerBack) {
            WebBackGesture gesture = shell.getWebBackGesture();
            WebBackGesture.Gesture current = gesture.gesture;
            // With no web gesture, the shell's own back handling runs.
            if (current == null) {
                // Every case without a web gesture goes to commitBack, whatever the phase.
                shell.commitBack();
                return;
            }
            // Cleared before dispatching, so the same gesture can never be committed twice.
            gesture.gesture = null;
            // A finished gesture has already sent its final event.
            if (!current.finished) {
                // Only the page is told; commitBack is not called for a web gesture.
                gesture.emitGestureEvent("commit", current);
            }
            // Refreshed whether or not the commit event was sent.
            shell.updateBackCallbackEnabled();
            return;
        }
        // Pressing back after a swipe on the mini player restores it the same way a cancel does,
        // with no navigation.
        shell.miniPlayerBack = false;
        shell.sendEvent("restore_mini_player", new JSONObject());
        shell.updateBackCallbackEnabled();
    }

    @Override
    public final void handleOnBackProgressed(BackEventCompat event) {
        YnShell shell = this.shell;
        // Progress events are ignored while the swipe belongs to the mini player.
        if (!shell.miniPlayerBack) {
            WebBackGesture gesture = shell.getWebBackGesture();
            WebBackGesture.Gesture current = gesture.gesture;
            // With no web gesture and a phase other than TRACKING, the event is dropped.
            if (current == null) {
                // The latest event is kept so a frame arriving later can apply it (see
                // applyFrame).
                if (shell.backPhase == YnShell.BackPhase.TRACKING) {
                    shell.backProgress = event;
                    shell.applyBackProgress(event);
                    return;
                }
            } else {
                // The event is stored even for a finished gesture, but progress is dispatched only
                // while it is unfinished.
                current.swipe = event;
                if (!current.finished) {
                    gesture.emitGestureEvent("progress", current);
                }
            }
        }
    }

    @Override
    public final void handleOnBackStarted(BackEventCompat event) {
        // Starts at most one of three paths for this swipe: mini player restore, web gesture or
        // native preview. Each ends with return, so reaching the end of the try means none of them
        // started.
        try {
            // event.getTouchX() is touch X and event.getTouchY() is touch Y, both treated as screen coordinates.
            float touchY = event.getTouchY();
            YnShell shell = this.shell;
            // The mini player test is skipped in fullscreen, in picture-in-picture mode, and while
            // picture-in-picture has been requested.
            MainActivity activity = shell.activity;
            // A back swipe that starts on the mini player restores it instead of navigating.
            if (!shell.pipRequested && !shell.fullscreen && !activity.isInPictureInPictureMode()) {
                MiniPlayerGestureExclusion exclusion = shell.getMiniPlayerGestureExclusion();
                float touchX = event.getTouchX();
                // location receives the WebView's left and top edges on screen.
                int[] location = new int[2];
                // The touch is converted to the view's local coordinates before the rects are
                // tested. For example, a touch at (300, 900) with the view at (0, 800) tests (300,
                // 100).
                exclusion.webView.getLocationOnScreen(location);
                // An empty list means there is no mini player area, so the swipe goes on to the
                // web or native path.
                List rects = exclusion.fullRects;
                if (!rects.isEmpty()) {
                    Iterator iterator = rects.iterator();
                    while (iterator.hasNext()) {
                        // Taking the floor before the int cast keeps negative offsets on the right
                        // pixel: -0.5 becomes -1, whereas a plain cast would give 0.
                        if (((Rect) iterator.next())
                                .contains((int) (float) Math.floor(touchX - location[0]), (int) (float) Math.floor(touchY - location[1]))) {
                            // Set once per swipe and cleared when the swipe is pressed or
                            // cancelled.
                            shell.miniPlayerBack = true;
                            // Any web or native preview is dropped, so the swipe only restores the
                            // mini player.
                            WebBackGesture.cancelGesture(shell.getWebBackGesture());
                            shell.resetBackGesture();
                            return;
                        }
                    }
                }
            }
            // In overlay mode neither web gestures nor native previews start; only dragStartY is
            // recorded.
            if (!shell.overlay) {
                RustWebView webView = shell.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
                // The web gesture path runs only when no insets are known or the inset type passed
                // to isVisible is not showing.
                if (insets == null || !insets.isVisible(8)) {
                    WebBackGesture gesture = shell.getWebBackGesture();
                    // Any earlier gesture is cancelled first, so at most one web gesture is
                    // current.
                    WebBackGesture.cancelGesture(gesture);
                    // Web gestures only reach a page that set a non-empty target and enabled them;
                    // otherwise the native preview path is tried.
                    if (gesture.progressEnabled && gesture.target.length() > 0) {
                        // lastGestureId is incremented before use, so the first id is 1 and each
                        // gesture gets a new one.
                        WebBackGesture.Gesture started = new WebBackGesture.Gesture(gesture.target, gesture.lastGestureId += 1L, event);
                        gesture.emitGestureEvent("start", started);
                        // Stored after the start event is emitted, so it becomes current only once
                        // the page has been told.
                        gesture.gesture = started;
                        // Native preview state is cleared, so only the web gesture follows this
                        // swipe.
                        shell.resetBackGesture();
                        return;
                    }
                }
            }
            // Stored before the preview checks, so it is kept even when no preview starts.
            shell.dragStartY = touchY;
            if (!shell.overlay) {
                // Any native state from an earlier swipe is cleared before a new preview is
                // considered.
                shell.resetBackGesture();
                // No preview when animator_duration_scale is 0 (animations turned off); 1 is used
                // if the setting is absent.
                if (!shell.isBackPreviewBlocked() && !shell.viewportRect.isEmpty() && shell.navigationReady
                        && Settings.Global.getFloat(activity.getContentResolver(), "animator_duration_scale", 1.0F) != 0.0F) {
                    // The lookup below uses the key one less than backIndex; for example,
                    // backIndex 3 looks up key 2.
                    BackContentLayout layout = shell.backContentLayout;
                    if (layout != null && layout.isHardwareAccelerated()) {
                        // The preview stored for the entry just before the current history index
                        // is used.
                        YnShell.Preview preview = shell.previews.get(shell.backIndex - 1);
                        if (preview != null) {
                            int width = preview.width;
                            // The webView is read again for each size check, and a null throws at
                            // either point.
                            View widthSource = shell.webView;
                            if (widthSource == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                            // A preview captured at another size would not line up, so both width
                            // and height must match the current WebView.
                            if (width == widthSource.getWidth()) {
                                int height = preview.height;
                                View heightSource = shell.webView;
                                if (heightSource == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                                    throw null;
                                }
                                if (height == heightSource.getHeight()) {
                                    // Reached only if every check above passes; if any fails, the
                                    // swipe gets no preview and the native state stays reset.
                                    shell.currentPreview = preview;
                                    // Start and target entries are recorded so later steps can
                                    // check that history has not moved.
                                    int index = shell.backStartIndex = shell.backIndex;
                                    shell.backStartEntryId = shell.currentEntryId;
                                    shell.expectedIndex = index - 1;
                                    shell.pendingEntryId = preview.entryId;
                                    // TRACKING is what lets progress events and frame callbacks
                                    // act on this gesture.
                                    shell.backPhase = YnShell.BackPhase.TRACKING;
                                    // The gesture id is read here, not incremented. The same value
                                    // tags the page event or the frame request, and the timeout
                                    // runnable.
                                    long gestureId = shell.gestureId;
                                    // With predictiveBackWeb the page draws its own preview and gets a
                                    // start event; otherwise a native frame is prepared.
                                    if (shell.predictiveBackWeb) {
                                        // The page receives {phase: start, gestureId: n}, where n
                                        // is the id read above.
                                        JSONObject object = new JSONObject().put("phase", "start").put("gestureId", gestureId);
                                        shell.sendEvent("back_preview", object);
                                    } else {
                                        shell.prepareBackFrame(gestureId);
                                    }
                                    // The next step runs 150 ms later, carrying this gesture id
                                    // and layout.
                                    shell.handler.postDelayed(new TrackingTimeoutRunnable(shell, gestureId, layout), 150L);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked ones, leaves unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
