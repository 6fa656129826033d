package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import s4.b_2;

/**
 * DeprecatedReservedParcel Creator: the value is field 2.
 */
public final class DeprecatedReservedParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = b_2.B(in);
        int value = 0;
        while (in.dataPosition() < end) {
            int header = b_2.t(in);
            if (b_2.m(header) == 2) {
                value = b_2.v(in, header);
            } else {
                b_2.A(in, header);
            }
        }
        b_2.l(in, end);
        return new DeprecatedReservedParcel(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeprecatedReservedParcel[size];
    }
}
