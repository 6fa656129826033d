/*
 * Rebuilds a PreloadConfiguration from safe-parcel data. It reads field headers until the object's
 * end offset and stores each known id in a local. It then builds the configuration from those
 * locals.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * PreloadConfiguration Creator. Field ids 1 to 5 are the ones PreloadConfiguration.writeToParcel writes.
 */
public final class PreloadConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Defaults for absent fields: a null id and size, zeros for both counts, and false for the
        // flag.
        String adUnitId = null;
        int adType = 0;
        AdSizeParcel adSize = null;
        int maxAdCount = 0;
        boolean enabled = false;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    adUnitId = SafeParcelReader.createString(in, header);
                    break;
                case 2:
                    adType = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    // The nested size is read with AdSizeParcel.CREATOR, which takes its own width
                    // and height fields 1 and 2 inside this field.
                    adSize = SafeParcelReader.createParcelable(in, header, AdSizeParcel.CREATOR);
                    break;
                case 4:
                    maxAdCount = SafeParcelReader.readInt(in, header);
                    break;
                case 5:
                    enabled = SafeParcelReader.readBoolean(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Fails unless reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, end);
        return new PreloadConfiguration(adUnitId, adType, adSize, maxAdCount, enabled);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PreloadConfiguration[size];
    }
}
