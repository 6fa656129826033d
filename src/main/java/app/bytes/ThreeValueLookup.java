/*
 * Maps a zero-based ordinal to a value from 1 to 3: ordinal 0 gives 1 and ordinal 2 gives 3, while
 * any ordinal outside 0 to 2 falls back to 1.
 */
package app.bytes;

import com.google.android.gms.common.internal.ShowFirstParty;

@ShowFirstParty
public final class ThreeValueLookup {

    public static int fromOrdinal(int ordinal) {
        int[] values = {1, 2, 3};
        for (int index = 0; index < 3; index++) {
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
