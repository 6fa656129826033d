/*
 * Rebuilds an AdValueParcel from a safe-parcel encoded Parcel by reading tagged fields until the
 * object's end position. Fields may arrive in any order or be missing. Ids it does not know are
 * skipped, so the result depends only on ids 1 to 4.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * AdValueParcel Creator
 */
final public class AdValueParcelCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel in)
    {
        // The loop reads until the data position reaches end. Field ids 1 to 4 map to valueType,
        // precisionType, currency and valueMicros.
        int end = SafeParcelReader.validateObjectHeader(in);
        // Missing fields keep these defaults. For example, a parcel carrying only field 4 with the
        // value 1500000 yields valueType 0, precisionType 0, currency null and valueMicros
        // 1500000.
        int valueType = 0;
        int precisionType = 0;
        long valueMicros = 0;
        String currency = null;
        while (in.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 0x1:
                    valueType = SafeParcelReader.readInt(in, header);
                    break;
                case 0x2:
                    precisionType = SafeParcelReader.readInt(in, header);
                    break;
                case 0x3:
                    currency = SafeParcelReader.createString(in, header);
                    break;
                case 0x4:
                    valueMicros = SafeParcelReader.readLong(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // ensureAtEnd throws if reading stopped anywhere other than end, so a field that ran past
        // the object is not accepted silently.
        SafeParcelReader.ensureAtEnd(in, end);
        return new AdValueParcel(valueType, precisionType, currency, valueMicros);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AdValueParcel[size];
    }
}
