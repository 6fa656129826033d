package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import s4.b_2;

/**
 * PreloadConfiguration Creator. Field ids 1 to 5 are the ones PreloadConfiguration.writeToParcel writes.
 */
public final class PreloadConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = b_2.B(in);
        String adUnitId = null;
        int adType = 0;
        AdSizeParcel adSize = null;
        int maxAdCount = 0;
        boolean enabled = false;
        while (in.dataPosition() < end) {
            int header = b_2.t(in);
            switch (b_2.m(header)) {
                case 1:
                    adUnitId = b_2.g(in, header);
                    break;
                case 2:
                    adType = b_2.v(in, header);
                    break;
                case 3:
                    adSize = b_2.f(in, header, AdSizeParcel.CREATOR);
                    break;
                case 4:
                    maxAdCount = b_2.v(in, header);
                    break;
                case 5:
                    enabled = SafeParcelReader.readBoolean(in, header);
                    break;
                default:
                    b_2.A(in, header);
            }
        }
        b_2.l(in, end);
        return new PreloadConfiguration(adUnitId, adType, adSize, maxAdCount, enabled);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PreloadConfiguration[size];
    }
}
