/*
 * Reads a DeprecatedReservedParcel from safe-parcel data. Only the int at field id 2 is kept, and
 * every other field is skipped.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * DeprecatedReservedParcel Creator: the value is field 2.
 */
public final class DeprecatedReservedParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Stays 0 when field 2 is absent, so an empty object yields 0.
        int value = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            if (SafeParcelReader.getFieldId(header) == 2) {
                value = SafeParcelReader.readInt(in, header);
            } else {
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Fails unless reading ended exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, end);
        return new DeprecatedReservedParcel(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeprecatedReservedParcel[size];
    }
}
