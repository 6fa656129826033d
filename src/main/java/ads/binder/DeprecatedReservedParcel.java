package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import s4.c_2;

@Deprecated
@SafeParcelable.Class(creator = "DeprecatedReservedParcelCreator")
@SafeParcelable.Reserved({1})
public final class DeprecatedReservedParcel extends s4.a_2
{
    @SafeParcelable.Field(id = 2)
    public final int value;

    public static final Parcelable.Creator<DeprecatedReservedParcel> CREATOR = new DeprecatedReservedParcelCreator();

    @SafeParcelable.Constructor
    public DeprecatedReservedParcel(@SafeParcelable.Param(id = 2) int value)
    {
        this.value = value;
    }


    @Override
    public final void writeToParcel(Parcel par, int v)
    {
        int header = c_2.a(par);
        // The value is written under field id 2. A creator reading this parcel must use that same
        // id.
        c_2.m(par, 2, this.value);
        c_2.b(par, header);
    }
}
