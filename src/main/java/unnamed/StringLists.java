/*
 * Wraps varargs arrays in read-only collections, and guards calls that may run only on the main
 * thread.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fixed lists and sets built from arrays, and the main-thread check that the Cast calls make.
 */
public final class StringLists {
    public static <T> List<T> listOf(T... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    public static <T> Set<T> setOf(T... values) {
        // A duplicate counts once and keeps its first position; iteration follows the order of the
        // arguments.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    public static void checkMainThread() {
        // A thread without a looper gets null here, which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
