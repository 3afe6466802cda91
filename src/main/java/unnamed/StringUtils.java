/*
 * Answers whether a string holds only space characters, and cuts a string down to a maximum
 * length.
 */
package unnamed;

/**
 * Blank test and prefix of at most a given length.
 */
public final class StringUtils {
    /** Only whitespace or space characters (no-break and em spaces too), as Kotlin's isBlank. */
    public static boolean isBlank(String text) {
        // An empty string skips the loop and counts as blank.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    public static String take(int length, String text) {
        // take(3, "abcdef") gives "abc"; a negative length makes substring throw.
        return text.length() <= length ? text : text.substring(0, length);
    }
}
