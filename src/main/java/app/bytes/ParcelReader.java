/*
 * Gives the creators of this package static access to SafeParcelReader. A creator calls
 * readObjectHeader first, then loops while the parcel position is below that end: it reads each
 * field header, switches on getFieldId, reads the value with the matching typed reader or skips
 * it, and finally checks the end with ensureAtEnd.
 */
package app.bytes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads safe-parcelable fields for the creators of this package.
 */
public final class ParcelReader {
    /**
     * Only static members, so instances are never needed.
     */
    private ParcelReader() {
    }

    /**
     * Returns the parcel position where the object ends; the caller keeps it for the read loop and
     * ensureAtEnd.
     */
    public static int readObjectHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    /**
     * One header packs a field's id and size; it must be passed to the reader of that same field.
     */
    public static int readHeader(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    public static int getFieldId(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static int readInt(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    public static long readLong(Parcel parcel, int header) {
        return SafeParcelReader.readLong(parcel, header);
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        return SafeParcelReader.readBoolean(parcel, header);
    }

    public static String readString(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static Integer readIntegerObject(Parcel parcel, int header) {
        return SafeParcelReader.readIntegerObject(parcel, header);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(parcel, header, creator);
    }

    /**
     * Moves past a field whose id the creator does not know, so fields added by a newer writer do
     * not break reading.
     */
    public static void skipField(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    /**
     * Throws when the position is not exactly at end, which catches a field read with the wrong
     * type or size.
     */
    public static void ensureAtEnd(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }
}
