/*
 * Holds one paid event's value as two int type codes, a currency code and a long amount, and
 * writes them in safe-parcel form under a single object header.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The value of a paid event. Field ids 1 to 4 are the ones AdValueParcelCreator reads.
 */
public final class AdValueParcel extends AbstractSafeParcelable {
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
        // Fields must be written after this call and before finishObjectHeader, which closes the
        // object with its final length.
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.valueType);
        SafeParcelWriter.writeInt(out, 2, this.precisionType);
        // With false, a null currencyCode writes no field 3 at all rather than a null marker, so
        // the reader keeps its own default for it.
        SafeParcelWriter.writeString(out, 3, this.currencyCode, false);
        SafeParcelWriter.writeLong(out, 4, this.valueMicros);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
