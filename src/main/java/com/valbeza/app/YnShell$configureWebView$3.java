package com.valbeza.app;

import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import unnamed.Intrinsics;
import unnamed.gs0;
import unnamed.k80;
import unnamed.r9;
import unnamed.sp0;
import unnamed.ts0;
import unnamed.ws0;

public final class YnShell$configureWebView$3 extends k80 {

    public final YnShell shell;

    public YnShell$configureWebView$3(YnShell shell) {
        super(false);
        this.shell = shell;
    }

    @Override
    public final void a() {
        YnShell shell = this.shell;
        if (!shell.miniPlayerBack) {
            if (WebBackGesture.cancelGesture(shell.webBackGesture())) {
                shell.refreshBackState();
                return;
            }
            if (shell.backPhase == YnShell.BackPhase.TRACKING) {
                BackContentLayout layout = shell.backLayout;
                if (layout != null) {
                    // No preview frame is shown yet, so there is nothing to animate; the preview
                    // is dropped at once.
                    if (layout.getPreview() == null) {
                        shell.cancelBackPreview();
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
                    shell.animateBack(220L, new ws0(layout, contentScale, contentTranslationX, contentTranslationY, shadeAlpha),
                            new ts0(shell, 1));
                }
            }
            return;
        }
        // A swipe that began on the mini player only restores it. Clearing the flag lets the next
        // gesture start fresh.
        shell.miniPlayerBack = false;
        shell.sendEvent("restore_mini_player", new JSONObject());
        shell.refreshBackState();
    }

    @Override
    public final void b() {
        YnShell shell = this.shell;
        if (!shell.miniPlayerBack) {
            WebBackGesture gesture = shell.webBackGesture();
            WebBackGesture.Gesture current = gesture.current;
            // With no web gesture, the shell's own back handling runs.
            if (current == null) {
                shell.handleBack();
                return;
            }
            // Cleared before dispatching, so the same gesture can never be committed twice.
            gesture.current = null;
            // A finished gesture has already sent its final event.
            if (!current.finished) {
                gesture.dispatch("commit", current);
            }
            shell.refreshBackState();
            return;
        }
        shell.miniPlayerBack = false;
        shell.sendEvent("restore_mini_player", new JSONObject());
        shell.refreshBackState();
    }

    @Override
    public final void c(r9 event) {
        YnShell shell = this.shell;
        if (!shell.miniPlayerBack) {
            WebBackGesture gesture = shell.webBackGesture();
            WebBackGesture.Gesture current = gesture.current;
            if (current == null) {
                // The latest event is kept so a frame arriving later can apply it (see
                // applyFrame).
                if (shell.backPhase == YnShell.BackPhase.TRACKING) {
                    shell.lastBackEvent = event;
                    shell.updateBackProgress(event);
                    return;
                }
            } else {
                // The event is stored even for a finished gesture, but progress is dispatched only
                // while it is unfinished.
                current.event = event;
                if (!current.finished) {
                    gesture.dispatch("progress", current);
                }
            }
        }
    }

    @Override
    public final void d(r9 event) {
        try {
            // event.a is touch X and event.b is touch Y, both treated as screen coordinates.
            float touchY = event.b;
            YnShell shell = this.shell;
            MainActivity activity = shell.activity;
            // A back swipe that starts on the mini player restores it instead of navigating.
            if (!shell.suspended && !shell.fullscreen && !activity.isInPictureInPictureMode()) {
                MiniPlayerGestureExclusion exclusion = shell.miniPlayerExclusion();
                float touchX = event.a;
                int[] location = new int[2];
                // The touch is converted to the view's local coordinates before the rects are
                // tested. For example, a touch at (300, 900) with the view at (0, 800) tests (300,
                // 100).
                exclusion.view.getLocationOnScreen(location);
                List rects = exclusion.rects;
                if (!rects.isEmpty()) {
                    Iterator iterator = rects.iterator();
                    while (iterator.hasNext()) {
                        if (((Rect) iterator.next())
                                .contains((int) (float) Math.floor(touchX - location[0]), (int) (float) Math.floor(touchY - location[1]))) {
                            shell.miniPlayerBack = true;
                            // Any web or native preview is dropped, so the swipe only restores the
                            // mini player.
                            WebBackGesture.cancelGesture(shell.webBackGesture());
                            shell.cancelBackPreview();
                            return;
                        }
                    }
                }
            }
            if (!shell.isOverlayShown()) {
                RustWebView webView = shell.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                gs0 insets = sp0.a(webView);
                if (insets == null || !insets.a.p(8)) {
                    WebBackGesture gesture = shell.webBackGesture();
                    // Any earlier gesture is cancelled first, so at most one web gesture is
                    // current.
                    WebBackGesture.cancelGesture(gesture);
                    // Web gestures only reach a page that set a non-empty pageId and enabled them;
                    // otherwise the native preview path is tried.
                    if (gesture.enabled && gesture.pageId.length() > 0) {
                        // lastGestureId is incremented before use, so the first id is 1 and each
                        // gesture gets a new one.
                        WebBackGesture.Gesture started = new WebBackGesture.Gesture(gesture.pageId, gesture.lastGestureId += 1L, event);
                        gesture.dispatch("start", started);
                        gesture.current = started;
                        shell.cancelBackPreview();
                        return;
                    }
                }
            }
            // Stored before the preview checks, so it is kept even when no preview starts.
            shell.backTouchY = touchY;
            if (!shell.isOverlayShown()) {
                shell.cancelBackPreview();
                // No preview when animator_duration_scale is 0 (animations turned off); 1 is used
                // if the setting is absent.
                if (!shell.isBackPreviewBlocked() && !shell.captureRect.isEmpty() && shell.previewsEnabled
                        && Settings.Global.getFloat(activity.getContentResolver(), "animator_duration_scale", 1.0F) != 0.0F) {
                    BackContentLayout layout = shell.backLayout;
                    if (layout != null && layout.isHardwareAccelerated()) {
                        // The preview stored for the entry just before the current history index
                        // is used.
                        YnShell.Preview preview = (YnShell.Preview) shell.previews.get(shell.historyIndex - 1);
                        if (preview != null) {
                            int width = preview.width;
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
                                    shell.backPreview = preview;
                                    // Start and target entries are recorded so later steps can
                                    // check that history has not moved.
                                    int index = shell.backStartIndex = shell.historyIndex;
                                    shell.backStartKey = shell.historyKey;
                                    shell.backTargetIndex = index - 1;
                                    shell.backTargetKey = preview.key;
                                    shell.backPhase = YnShell.BackPhase.TRACKING;
                                    long gestureId = shell.backGestureId;
                                    // With webPreview the page draws its own preview and gets a
                                    // start event; otherwise a native frame is prepared.
                                    if (shell.webPreview) {
                                        JSONObject object = new JSONObject().put("phase", "start").put("gestureId", gestureId);
                                        shell.sendEvent("back_preview", object);
                                    } else {
                                        shell.prepareBackFrame(gestureId);
                                    }
                                    // The next step runs 150 ms later, carrying this gesture id
                                    // and layout.
                                    shell.handler.postDelayed(new e(shell, gestureId, layout), 150L);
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
