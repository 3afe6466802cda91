/*
 * Receives a bitmap from an asynchronous capture and passes it to
 * BackFrameVisualStateCallback.applyFrame, along with the shell, gesture generation, layout and
 * preview fixed at construction. It always returns Done.INSTANCE.
 */
package com.valbeza.app;

import android.graphics.Bitmap;

import unnamed.ValueHandler;
import unnamed.Done;

/** Hands a captured bitmap on to the back frame preparation. */
public final class PreparedFrameCallback implements ValueHandler {
    public final YnShell shell;
    public final long generation;
    public final BackContentLayout layout;
    public final YnShell.Preview preview;

    public PreparedFrameCallback(YnShell shell, long generation, BackContentLayout layout, YnShell.Preview preview) {
        this.shell = shell;
        this.generation = generation;
        this.layout = layout;
        this.preview = preview;
    }

    /**
     * The generation is passed through so that applyFrame can compare it with the shell's current
     * gesture.
     */
    @Override
    public Object invoke(Object bitmap) {
        BackFrameVisualStateCallback.applyFrame(
            this.shell,
            this.generation,
            this.layout,
            this.preview,
            (Bitmap) bitmap
        );
        return Done.INSTANCE;
    }
}
