// Stand-in for play-services-basement's SafeParcelReader under its R8 names in the project's copy: hands on to it.
package s4;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class b_2 {
    private b_2() {
    }

    public static int B(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    public static int t(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    public static int m(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static int v(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    public static long x(Parcel parcel, int header) {
        return SafeParcelReader.readLong(parcel, header);
    }

    public static String g(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static Bundle a(Parcel parcel, int header) {
        return SafeParcelReader.createBundle(parcel, header);
    }

    public static <T extends Parcelable> T f(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(parcel, header, creator);
    }

    public static void A(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static void l(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }
}
