/*
 * Moves the layout one animation frame at a time during a back gesture, and ignores frames from
 * animations of earlier gestures.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.valbeza.app.YnShell;

/**
 * Hands each frame of a back animation to its step while the animation still belongs to the
 * current back gesture, then sends the layout's new transform to a page drawing its own preview.
 */
public final class BackAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final YnShell shell;
    public final long gestureId;
    public final ValueHandler step;

    public BackAnimationUpdateListener(YnShell shell, long gestureId, ValueHandler step) {
        this.shell = shell;
        this.gestureId = gestureId;
        this.step = step;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // A newer gesture changes shell.gestureId, so frames from an animation left over from an
        // earlier gesture are dropped instead of moving the layout.
        if (shell.gestureId == gestureId) {
            step.invoke(animation.getAnimatedValue());
            // Sent after the step, so the page gets the transform the step has just applied.
            shell.sendBackPreviewFrame();
        }
    }
}
