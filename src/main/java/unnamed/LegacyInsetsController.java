/*
 * Maps the shared bar calls onto pre-API-30 mechanisms. Type bits 1 and 2 become the decor view's
 * fullscreen and hide-navigation visibility flags, and bit 8 goes to the keyboard controller.
 * Behaviour and light appearance become further visibility flags. Every change goes through
 * setFlag, which changes one bit of the current flags, so each call leaves the other flags as they
 * were.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.SoftwareKeyboardControllerCompat;

/**
 * Bar control through the decor view's system UI visibility flags and window flags, below API 30.
 * Light navigation bars exist from API 26; the caption bar (4) has no flag here.
 */
public final class LegacyInsetsController extends SystemBarsController {
    public final Window window;
    public final SoftwareKeyboardControllerCompat keyboard;

    public LegacyInsetsController(Window window, SoftwareKeyboardControllerCompat keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    @Override
    public final void show(int types) {
        // Showing the status bar also clears the window's fullscreen flag, which can hide the bar
        // on its own; hide sets only the view flag.
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
        }
        if ((types & 8) != 0) {
            keyboard.show();
        }
    }

    @Override
    public final void hide(int types) {
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
        }
        if ((types & 8) != 0) {
            keyboard.hide();
        }
    }

    /**
     * 1 is immersive (a swipe brings the bars back for good), 2 immersive sticky (a swipe shows
     * them for a while).
     */
    @Override
    public final void setBehavior(int behavior) {
        // Only one of the two immersive flags is left set at a time; other behaviour values change
        // nothing.
        switch (behavior) {
            case 1:
                setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
                setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, true);
                break;
            case 2:
                setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, false);
                setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
                break;
        }
    }

    @Override
    public final void setLightStatusBars(boolean light) {
        if (light) {
            // A light bar is drawn by the window, not translucent, so its icons can turn dark.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Turning light off clears only the view flag; the window flags set when it was turned on
        // stay in place.
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public final void setLightNavigationBars(boolean light) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        if (light) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    /**
     * A read-modify-write of one bit: with current flags 0x4 and flag 0x2, setting gives 0x6 and
     * clearing gives 0x4, and other bits are untouched.
     */
    public final void setFlag(int flag, boolean set) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(set ? flags | flag : flags & ~flag);
    }
}
