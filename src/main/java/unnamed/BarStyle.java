/*
 * Holds one bar's two scrim colours along with the detector used to pick between them.
 */
package unnamed;

/**
 * How one system bar is styled edge to edge: the scrim drawn behind it in the light and in the dark
 * theme, and the detector that tells which theme is on. The bar's icons follow the theme.
 */
public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final DarkModeDetector detectDarkMode;

    public BarStyle(int lightScrim, int darkScrim, DarkModeDetector detectDarkMode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.detectDarkMode = detectDarkMode;
    }

    /**
     * true picks darkScrim and false picks lightScrim.
     */
    public final int getScrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
