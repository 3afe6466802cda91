/*
 * Splits each show or hide between the keyboard controller, for bit 8, and the platform insets
 * controller, for the remaining bits. Behaviour goes through unchanged. The platform controller is
 * fetched once, in the constructor. Each light-appearance call writes both a legacy decor flag and
 * a platform appearance bit.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.core.view.SoftwareKeyboardControllerCompat;

/**
 * Bar control through the window's {@link WindowInsetsController} (API 30+). The keyboard type (8)
 * goes through the keyboard controller; light appearances also set the matching legacy flags on
 * the decor view, so both views of the window agree.
 */
public final class ModernInsetsController extends SystemBarsController {
    public final Window window;
    public final WindowInsetsController controller;
    public final SoftwareKeyboardControllerCompat keyboard;

    public ModernInsetsController(Window window, SoftwareKeyboardControllerCompat keyboard) {
        this.window = window;
        this.controller = window.getInsetsController();
        this.keyboard = keyboard;
    }

    @Override
    public final void show(int types) {
        if ((types & 8) != 0) {
            keyboard.show();
        }
        // Bit 8 is masked off so the platform sees only the bar types: types 9 become 1 after the
        // keyboard is shown.
        controller.show(types & ~8);
    }

    @Override
    public final void hide(int types) {
        if ((types & 8) != 0) {
            keyboard.hide();
        }
        controller.hide(types & ~8);
    }

    @Override
    public final void setBehavior(int behavior) {
        // The number goes to the platform unchanged, while the legacy controller reads the same
        // numbers itself.
        controller.setSystemBarsBehavior(behavior);
    }

    @Override
    public final void setLightStatusBars(boolean light) {
        setLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        // The mask limits the change to the status-bar appearance bit, so a value of 0 clears that
        // bit and leaves the navigation-bar appearance alone.
        controller.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public final void setLightNavigationBars(boolean light) {
        setLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        controller.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * The same single-bit read-modify-write as the legacy controller's setFlag, so the decor flags
     * track the platform appearance.
     */
    public final void setLegacyFlag(int flag, boolean set) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(set ? flags | flag : flags & ~flag);
    }
}
