/*
 * Navigation-bar scrim colours: alpha 0xe6 is about 90 percent opaque, and 0x80 is about half.
 */
package unnamed;

import android.graphics.Color;

/**
 * The scrims behind a three-button navigation bar: a mostly opaque white in the light theme and a
 * half-transparent dark grey in the dark theme.
 */
public final class DefaultScrims {
    public static final int lightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff);
    public static final int darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
}
