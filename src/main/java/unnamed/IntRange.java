/*
 * Immutable range description; each iterator call starts a fresh, independent IntIterator.
 */
package unnamed;

/**
 * The ints from first to last, both included, step apart.
 */
public final class IntRange implements Iterable<Integer> {
    /**
     * First lies above last with a positive step, so its iterator yields nothing.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    private final int first;
    private final int last;
    private final int step;

    public IntRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator(first, last, step);
    }
}
