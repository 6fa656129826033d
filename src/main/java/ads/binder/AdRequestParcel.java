package ads.binder;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Ad request sent with createAdManager; it carries no fields of its own.
 */
public final class AdRequestParcel extends AbstractSafeParcelable {
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        SafeParcelWriter.finishObjectHeader(out, SafeParcelWriter.beginObjectHeader(out));
    }
}
