/*
 * Sizes a new list from an iterable without walking it.
 */
package unnamed;

import java.util.Collection;

/**
 * Capacity hints for lists built from an iterable.
 */
public final class CollectionUtils {
    /**
     * The size of a collection, or 10 for any other iterable (such as a range), whose size is not
     * known without walking it.
     */
    public static int sizeHint(Iterable iterable) {
        // Only a hint: a list built with 10 still grows if the iterable has more elements.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
