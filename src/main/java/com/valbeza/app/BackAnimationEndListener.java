/*
 * Runs a back animation's completion callback when the animator ends. It skips the callback if the
 * animator was cancelled, or if the shell's gesture id no longer matches the id captured at
 * construction. A listener left over from an older gesture therefore does nothing once a newer
 * gesture has changed the shell's id.
 */
package com.valbeza.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import unnamed.Thunk;

public final class BackAnimationEndListener extends AnimatorListenerAdapter {

    public final Thunk callback;
    /**
     * Gesture id when the animation started, compared with the shell's current id on end.
     */
    public final long gestureId;
    public final YnShell shell;

    /**
     * Set on cancel. Animator still calls onAnimationEnd after a cancel, so this keeps the
     * callback from running.
     */
    public boolean cancelled;

    public BackAnimationEndListener(YnShell shell, long gestureId, Thunk callback) {
        this.shell = shell;
        this.gestureId = gestureId;
        this.callback = callback;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Only finish if this animation still belongs to the current back gesture.
        if (!cancelled && shell.gestureId == gestureId) {
            callback.invoke();
        }
    }
}
