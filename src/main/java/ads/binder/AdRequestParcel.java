package ads.binder;

import android.os.Parcel;

import s4.c_2;

/**
 * Ad request sent with createAdManager; it carries no fields of its own.
 */
public final class AdRequestParcel extends s4.a_2 {
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        c_2.b(out, c_2.a(out));
    }
}
