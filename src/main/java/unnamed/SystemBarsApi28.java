/*
 * Keeps SystemBars' setUp and replaces only the empty adjustWindow, writing the short-edges cutout
 * mode into the window's attributes.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

/**
 * API 28: the window also lays out into display cutouts on the short edges.
 */
public class SystemBarsApi28 extends SystemBars {
    @Override
    public void adjustWindow(Window window) {
        DisplayCutoutCompat.setCutoutMode(window.getAttributes(),
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }
}
