/*
 * Yields first, first+step and so on while the value stays on the near side of last; a positive
 * step counts up, and any other step counts down.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntIterator implements Iterator<Integer> {
    private final int last;
    private final int step;
    private int next;
    public boolean hasNext;

    public IntIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        this.hasNext = step > 0 ? first <= last : first >= last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextInt();
    }

    public int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        // long, so that a range ending at Integer.MAX_VALUE stops there
        long following = (long) value + step;
        // For example, from 0 to 5 with step 2: after 4, following is 6, which is past 5, so
        // iteration ends after yielding 0, 2 and 4.
        hasNext = step > 0 ? following <= last : following >= last;
        next = (int) following;
        return value;
    }
}
