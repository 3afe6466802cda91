/*
 * setUp and adjustWindow are separate steps on the same Window. Each subclass overrides only the
 * step its API level changes, so a call runs the deepest override in the chain.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowCompat;

/**
 * Lays the window out edge to edge (content drawn behind the system bars) with each bar's scrim
 * as its color and icons that suit the theme. This is the set-up below API 28; the subclasses
 * {@link SystemBarsApi28}, {@link SystemBarsApi29} and {@link SystemBarsApi30} refine it.
 */
public class SystemBars {
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view,
            boolean statusBarDark, boolean navigationBarDark) {
        // With false the system no longer pads the content for the bars; the app receives the
        // insets and must pad its own content.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(statusBarStyle.getScrim(statusBarDark));
        // Icon lightness is set only through this controller: always for the status bar, and for
        // the navigation bar from API 26.
        LegacyInsetsController controller = new LegacyInsetsController(window, new SoftwareKeyboardControllerCompat(view));
        controller.setLightStatusBars(!statusBarDark);
        // Here both the navigation bar's color and its icon lightness follow navigationBarDark.
        if (Build.VERSION.SDK_INT >= 26) {
            window.setNavigationBarColor(navigationBarStyle.getScrim(navigationBarDark));
            controller.setLightNavigationBars(!navigationBarDark);
        } else {
            // Navigation bar icons are always light before API 26, so the bar keeps the dark
            // scrim.
            window.setNavigationBarColor(navigationBarStyle.darkScrim);
        }
    }

    /**
     * Display cutouts can be laid out into from API 28; nothing to do before.
     */
    public void adjustWindow(Window window) {
    }
}
