/*
 * Rebuilds a ConnectionResult from a Parcel written as a run of tagged fields. createFromParcel
 * reads the object header to learn where the object ends, loops over field headers dispatching on
 * the field id, and finally checks that reading stopped exactly at that end.
 */
package app.bytes;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionResultCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: zero for the version and status
        // codes, null for the intent, message and extra.
        int versionCode = 0;
        String message = null;
        Integer extra = null;
        PendingIntent pendingIntent = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                versionCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                statusCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                pendingIntent = ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
            } else if (fieldId == 4) {
                message = ParcelReader.readString(parcel, header);
            } else if (fieldId != 5) {
                // Unknown ids are skipped, so a parcel carrying extra fields still parses.
                ParcelReader.skipField(parcel, header);
            } else {
                extra = ParcelReader.readIntegerObject(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionResult(versionCode, statusCode, pendingIntent, message, extra);
    }
}
