package unnamed;

/**
 * Blank test and prefix of at most a given length.
 */
public final class StringUtils {
    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    public static String take(int length, String text) {
        return text.length() <= length ? text : text.substring(0, length);
    }
}
