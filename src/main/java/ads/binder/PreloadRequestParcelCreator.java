/*
 * Rebuilds a PreloadRequestParcel from a safe-parcel encoded Parcel by reading tagged fields until
 * the object's end. Ids 1 to 8 are matched to the constructor arguments in the same order
 * PreloadRequestParcel writes them. Fields may arrive in any order or be absent, and absent ones
 * keep the defaults set before the loop.
 */
package ads.binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Preload request Creator
 */
final public class PreloadRequestParcelCreator implements Parcelable.Creator
{

    public PreloadRequestParcelCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel in)
    {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Defaults for absent fields: a parcel holding only ids 1 and 4 gives adUnitId and extras,
        // timeMillis 0 and null for everything else.
        String adUnitId = null;
        long timeMillis = 0;
        AdErrorParcel errorParcel = null;
        Bundle extras = null;
        String requestHash = null;
        String keyword = null;
        String category = null;
        String label = null;
        while (in.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    adUnitId = SafeParcelReader.createString(in, header);
                    break;
                case 2:
                    timeMillis = SafeParcelReader.readLong(in, header);
                    break;
                // Field 3 is read with AdErrorParcel.CREATOR, matching the type of the errorParcel
                // field.
                case 3:
                    errorParcel = SafeParcelReader.createParcelable(in, header, AdErrorParcel.CREATOR);
                    break;
                case 4:
                    extras = SafeParcelReader.createBundle(in, header);
                    break;
                case 5:
                    requestHash = SafeParcelReader.createString(in, header);
                    break;
                case 6:
                    keyword = SafeParcelReader.createString(in, header);
                    break;
                case 7:
                    category = SafeParcelReader.createString(in, header);
                    break;
                case 8:
                    label = SafeParcelReader.createString(in, header);
                    break;
                default:
                    // An unknown id, such as 9, is skipped by its encoded length, so the loop
                    // moves on to the next field.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Throws if the loop stopped at any position other than end, so a field that ran past the
        // object is reported rather than accepted.
        SafeParcelReader.ensureAtEnd(in, end);
        return new PreloadRequestParcel(adUnitId, timeMillis, errorParcel, extras, requestHash, keyword, category, label);
    }

    @Override
    public final Object[] newArray(int size)
    {
        // Returns an array typed as PreloadRequestParcel with every slot null.
        return new PreloadRequestParcel[size];
    }
}
