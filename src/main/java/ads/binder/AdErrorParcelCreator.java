/*
 * Rebuilds an AdErrorParcel from safe-parcel data. The reader gets the object's end offset, reads
 * one field header at a time and picks the matching field by its id. The object is built once the
 * read position reaches that end.
 */
package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * AdErrorParcel Creator. Field ids 1 to 5 are the ones AdErrorParcel.writeToParcel writes.
 */
public final class AdErrorParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Any field that is absent keeps its default, so an empty object gives error code 0 and
        // null strings, cause and binder.
        int errorCode = 0;
        String domain = null;
        String message = null;
        AdErrorParcel cause = null;
        IBinder binder = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    errorCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    domain = SafeParcelReader.createString(in, header);
                    break;
                case 3:
                    message = SafeParcelReader.createString(in, header);
                    break;
                case 4:
                    // The cause is read with AdErrorParcel.CREATOR, so a chain of nested causes is
                    // rebuilt one level per field 4.
                    cause = SafeParcelReader.createParcelable(in, header, AdErrorParcel.CREATOR);
                    break;
                case 5:
                    binder = SafeParcelReader.readIBinder(in, header);
                    break;
                default:
                    // Ids other than 1 to 5 are skipped by their recorded length, so data with
                    // extra fields still parses.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Fails unless reading stopped exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(in, end);
        return new AdErrorParcel(errorCode, domain, message, cause, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AdErrorParcel[size];
    }
}
