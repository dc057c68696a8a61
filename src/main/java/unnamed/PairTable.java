package unnamed;

/**
 * Keys are short arrays matched on their first two entries.
 */
public final class PairTable {
    private Object[] keys;
    private Object[] values;

    public PairTable(final Object[] array, final Object[] array2) {
        this.keys = array;
        this.values = array2;
    }

    /**
     * Returns null when no key matches.
     */
    public final Object[] find(final int n, final int n2) {
        Object[] values = null;
        for (int i = 0; i < this.keys.length; ++i) {
            final short[] array = (short[])this.keys[i];
            if (array[0] == n && array[1] == n2) {
                values = this.values;
                break;
            }
        }
        return values;
    }
}
