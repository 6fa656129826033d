package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import s4.b_2;

/**
 * AdValueParcel Creator
 */
final public class AdValueParcelCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel in)
    {
        // The loop reads until the data position reaches end. Field ids 1 to 4 map to pr,
        // precisionType, currency and valueMicros.
        int end = b_2.B(in);
        int pr = 0;
        int precisionType = 0;
        long valueMicros = 0;
        String currency = null;
        while (in.dataPosition() < end)
        {
            int par = b_2.t(in);
            switch (b_2.m(par))
            {
                // A field absent from the parcel keeps its default: 0 for the numbers and null for
                // currency.
                case 0x1:
                    pr = b_2.v(in, par);
                    break;
                case 0x2:
                    precisionType = b_2.v(in, par);
                    break;
                case 0x3:
                    currency = b_2.g(in, par);
                    break;
                case 0x4:
                    valueMicros = b_2.x(in, par);
                    break;
                default:
                    b_2.A(in, par);
            }
        }
        b_2.l(in, end);
        return new AdValueParcel(pr, precisionType, currency, valueMicros);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AdValueParcel[size];
    }
}
