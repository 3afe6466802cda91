/*
 * Yields ints from first by step until the next one would pass last. It sums in long, so a walk
 * near Integer.MAX_VALUE or MIN_VALUE ends instead of wrapping around.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a {@link SteppedIntRange}; hasMore tells whether nextInt has a value left.
 */
public final class SteppedIntIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int next;

    public SteppedIntIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.next = first;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = next;
        // E.g. first 1, last 10, step 4 yields 1, 5, 9: at 9 the sum 13 passes 10, so hasMore
        // drops and next stays 9.
        long following = (long) value + step;
        if (step > 0 ? following > last : following < last) {
            hasMore = false;
        } else {
            next = value + step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
