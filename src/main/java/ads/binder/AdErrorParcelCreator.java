package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import s4.b_2;

/**
 * AdErrorParcel Creator. Field ids 1 to 5 are the ones AdErrorParcel.writeToParcel writes.
 */
public final class AdErrorParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = b_2.B(in);
        int errorCode = 0;
        String domain = null;
        String message = null;
        AdErrorParcel cause = null;
        IBinder binder = null;
        while (in.dataPosition() < end) {
            int header = b_2.t(in);
            switch (b_2.m(header)) {
                case 1:
                    errorCode = b_2.v(in, header);
                    break;
                case 2:
                    domain = b_2.g(in, header);
                    break;
                case 3:
                    message = b_2.g(in, header);
                    break;
                case 4:
                    cause = b_2.f(in, header, AdErrorParcel.CREATOR);
                    break;
                case 5:
                    binder = SafeParcelReader.readIBinder(in, header);
                    break;
                default:
                    b_2.A(in, header);
            }
        }
        b_2.l(in, end);
        return new AdErrorParcel(errorCode, domain, message, cause, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AdErrorParcel[size];
    }
}
