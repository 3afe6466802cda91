/*
 * Replaces setUp entirely, without calling super, and keeps SystemBarsApi28's short-edges cutout
 * step; SystemBarsApi30 inherits this setUp unchanged.
 */
package unnamed;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowCompat;

/**
 * API 29: both bars are transparent; the system keeps the navigation bar readable by its own
 * contrast scrim, and the status bar gets none.
 */
public class SystemBarsApi29 extends SystemBarsApi28 {
    @Override
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view,
            boolean statusBarDark, boolean navigationBarDark) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement is what puts a system scrim behind a transparent bar: off for the
        // status bar, on for the navigation bar.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(true);
        SoftwareKeyboardControllerCompat keyboard = new SoftwareKeyboardControllerCompat(view);
        // API 30 also reaches this method through SystemBarsApi30 and gets the modern controller;
        // API 29 uses the flag-based one.
        SystemBarsController controller = Build.VERSION.SDK_INT >= 30
                ? new ModernInsetsController(window, keyboard)
                : new LegacyInsetsController(window, keyboard);
        controller.setLightStatusBars(!statusBarDark);
        controller.setLightNavigationBars(!navigationBarDark);
    }
}
