/*
 * Holds one API 28 field write, reached only by callers that have checked the level.
 */
package unnamed;

import android.view.WindowManager;

/**
 * API 28 access to how a window lays out around display cutouts.
 */
public final class DisplayCutoutCompat {
    /**
     * Sets the mode on the attributes only; the caller hands them back to the window when they
     * are not the window's live attributes yet.
     */
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
