package unnamed;

/**
 * Blank test and prefix of at most a given length.
 */
public final class StringUtils {
    /** Only whitespace or space characters (no-break and em spaces too), as Kotlin's isBlank. */
    public static boolean isBlank(String text) {
        return text.chars().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c));
    }

    public static String take(int length, String text) {
        return text.length() <= length ? text : text.substring(0, length);
    }
}
