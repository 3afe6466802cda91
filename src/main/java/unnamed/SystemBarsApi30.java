package unnamed;

import android.view.Window;
import android.view.WindowManager;

/**
 * API 30+: the window lays out into display cutouts on every edge.
 */
public class SystemBarsApi30 extends SystemBarsApi29 {
    @Override
    public void adjustWindow(Window window) {
        DisplayCutoutCompat.setCutoutMode(window.getAttributes(),
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
    }
}
