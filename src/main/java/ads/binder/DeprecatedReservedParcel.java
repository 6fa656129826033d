/*
 * Safe-parcelable holding one int under field id 2, with id 1 reserved and never written.
 * writeToParcel frames the value between beginObjectHeader and finishObjectHeader, and CREATOR is
 * a DeprecatedReservedParcelCreator.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@Deprecated
@SafeParcelable.Class(creator = "DeprecatedReservedParcelCreator")
@SafeParcelable.Reserved({1})
public final class DeprecatedReservedParcel extends AbstractSafeParcelable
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
    public final void writeToParcel(Parcel out, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, this.value);
        // finishObjectHeader fills in the object size that beginObjectHeader left open, so it must
        // come after the last field is written.
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
