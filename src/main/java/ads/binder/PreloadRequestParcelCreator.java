package ads.binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import s4.b_2;

/**
 * Preload request Creator
 */
final public class PreloadRequestParcelCreator implements Parcelable.Creator
{

    public PreloadRequestParcelCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel par)
    {
        int end = b_2.B(par);
        // A field missing from the parcel keeps its default here: null for objects and 0 for
        // timeMillis. The constructor receives these defaults unchanged.
        String adUnitId = null;
        long timeMillis = 0;
        AdErrorParcel errorParcel = null;
        Bundle extras = null;
        String requestHash = null;
        String keyword = null;
        String category = null;
        String label = null;
        // The loop reads until the data position reaches end. Case labels must match the ids in
        // PreloadRequestParcel.writeToParcel.
        while (par.dataPosition() < end)
        {
            int header = b_2.t(par);
            switch (b_2.m(header))
            {
                case 1:
                    adUnitId = b_2.g(par, header);
                    break;
                case 2:
                    timeMillis = b_2.x(par, header);
                    break;
                // Field 3 is read with AdErrorParcel.CREATOR, matching the type of the adSize
                // field.
                case 3:
                    errorParcel = b_2.f(par, header, AdErrorParcel.CREATOR);
                    break;
                case 4:
                    extras = b_2.a(par, header);
                    break;
                case 5:
                    requestHash = b_2.g(par, header);
                    break;
                case 6:
                    keyword = b_2.g(par, header);
                    break;
                case 7:
                    category = b_2.g(par, header);
                    break;
                case 8:
                    label = b_2.g(par, header);
                    break;
                default:
                    b_2.A(par, header);
            }
        }
        b_2.l(par, end);
        return new PreloadRequestParcel(adUnitId, timeMillis, errorParcel, extras, requestHash, keyword, category, label);
    }

    @Override
    public final Object[] newArray(int par)
    {
        return new PreloadRequestParcel[par];
    }
}
