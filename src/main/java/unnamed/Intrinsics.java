/*
 * areEqual counts two nulls as equal and otherwise uses the first value's equals; the other helper
 * never returns normally, so callers follow it with their own throw.
 */
package unnamed;

/**
 * Null-safe equality and the error for a late-initialised property read before it was set.
 */
public final class Intrinsics {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitializedPropertyAccessException(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
