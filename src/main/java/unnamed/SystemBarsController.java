/*
 * Abstract API for bar visibility and icon lightness, plus a static reader helper that never
 * touches the bars. Callers pass the masks and behaviors; each subclass maps them to its own
 * mechanism.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.StringWriter;

/**
 * Shows, hides and styles the window's system bars. Types are bit masks: 1 status bars,
 * 2 navigation bars, 4 caption bar, 8 the keyboard (IME). Behavior 1 shows hidden bars for good on
 * a swipe, 2 only for a while (transient). Subclasses: {@link ModernInsetsController} (API 30+)
 * and {@link LegacyInsetsController} (system UI visibility flags).
 */
public abstract class SystemBarsController {
    public abstract void show(int types);

    public abstract void hide(int types);

    public abstract void setBehavior(int behavior);

    /** Light bars take dark icons. */
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);

    /**
     * Reads the rest of the reader into one string; the caller closes the reader.
     */
    public static String readText(BufferedReader reader) {
        try {
            StringWriter text = new StringWriter();
            char[] buffer = new char[8192];
            int count;
            // read returns -1 only at the end of the stream, so an empty reader gives the empty
            // string.
            while ((count = reader.read(buffer)) >= 0) {
                text.write(buffer, 0, count);
            }
            return text.toString();
        } catch (Throwable thrown) {
            // An IOException leaves as itself, not wrapped, even though readText declares nothing.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op; the RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
