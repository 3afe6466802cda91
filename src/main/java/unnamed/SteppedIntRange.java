/*
 * Holds only the bounds and the step; every iterator call starts a fresh SteppedIntIterator, so a
 * range can be walked any number of times.
 */
package unnamed;

import java.util.Iterator;

/**
 * The ints from first to last (both included) going by step; empty when first is already past
 * last in the step's direction.
 */
public final class SteppedIntRange implements Iterable<Integer> {
    /**
     * 1 to 0 by 1: first is already past last, so its iterator yields nothing.
     */
    public static final SteppedIntRange EMPTY = new SteppedIntRange(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public SteppedIntRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new SteppedIntIterator(first, last, step);
    }
}
