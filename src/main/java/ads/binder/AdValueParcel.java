package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import s4.c_2;

/**
 * The value of a paid event. Field ids 1 to 4 are the ones AdValueParcelCreator reads.
 */
public final class AdValueParcel extends s4.a_2 {
    public static final Parcelable.Creator<AdValueParcel> CREATOR = new AdValueParcelCreator();

    public final int valueType;
    public final int precisionType;
    public final String currencyCode;
    public final long valueMicros;

    public AdValueParcel(int valueType, int precisionType, String currencyCode, long valueMicros) {
        this.valueType = valueType;
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = c_2.a(out);
        c_2.m(out, 1, this.valueType);
        c_2.m(out, 2, this.precisionType);
        c_2.t(out, 3, this.currencyCode, false);
        c_2.q(out, 4, this.valueMicros);
        c_2.b(out, header);
    }
}
