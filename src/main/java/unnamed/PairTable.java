/*
 * Pairs an array of keys with an array of values; find scans the keys linearly, treating each as a
 * short array whose first two entries are compared with x and y.
 */
package unnamed;

public final class PairTable {
    private Object[] keys;
    private Object[] values;

    public PairTable(final Object[] keys, final Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    public final Object[] find(final int x, final int y) {
        Object[] result = null;
        for (int i = 0; i < this.keys.length; ++i) {
            final short[] key = (short[])this.keys[i];
            if (key[0] == x && key[1] == y) {
                result = this.values;
                break;
            }
        }
        return result;
    }
}
