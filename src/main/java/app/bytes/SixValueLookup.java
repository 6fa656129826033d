/*
 * Maps a zero-based ordinal to a value from 1 to 6 by adding one, so ordinal 2 gives 3; any
 * ordinal outside 0 to 5 gives 1.
 */
package app.bytes;

public final class SixValueLookup {

    public static int fromOrdinal(int ordinal) {
        int[] values = {1, 2, 3, 4, 5, 6};
        for (int index = 0; index < 6; index++) {
            int value = values[index];
            if (value == 0) {
                throw null;
            }
            if (value - 1 == ordinal) {
                return value;
            }
        }
        return 1;
    }
}
