/*
 * A stateless singleton that reads the night flag from a Resources configuration.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Tells from the resources' configuration whether the night (dark) theme is on.
 */
public final class DarkModeDetector {
    public static final DarkModeDetector INSTANCE = new DarkModeDetector();

    public final Object invoke(Resources resources) {
        // Masks away the other uiMode bits and compares only the night part; the Boolean is boxed
        // to Object.
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
