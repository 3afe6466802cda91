/*
 * Both helpers open a fresh iterator and read at most one element; they differ only in what they
 * do on empty input.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * First element of an iterable: null or an exception when it is empty.
 */
public final class Iterables {
    public static <T> T elementOrNull(Iterable<T> values) {
        Iterator<T> iterator = values.iterator();
        // A null first element also gives null, which looks the same as an empty iterable.
        return iterator.hasNext() ? iterator.next() : null;
    }

    public static <T> T first(Iterable<T> values) {
        Iterator<T> iterator = values.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        return iterator.next();
    }
}
