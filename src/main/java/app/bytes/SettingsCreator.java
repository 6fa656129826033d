/*
 * Rebuilds a SettingsEntry from a Parcel of tagged fields, reading a name, an int, a long and a
 * boolean by field id, skipping unknown ids, then checking that reading stopped exactly at the
 * object's end.
 */
package app.bytes;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettingsCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new SettingsEntry[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        String name = null;
        int intValue = 0;
        boolean boolValue = false;
        // A missing long field stays -1 rather than 0, while the int and boolean default to 0 and
        // false.
        long longValue = -1;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                name = ParcelReader.readString(parcel, header);
            } else if (fieldId == 2) {
                intValue = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                longValue = ParcelReader.readLong(parcel, header);
            } else if (fieldId != 4) {
                ParcelReader.skipField(parcel, header);
            } else {
                boolValue = ParcelReader.readBoolean(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the long before the boolean, matching field ids 3 and 4.
        return new SettingsEntry(name, intValue, longValue, boolValue);
    }
}
