package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import s4.b_2;
import s4.c_2;

/**
 * Version of the lite SDK, as ILiteSdkInfo returns it; it carries no fields of its own.
 */
public final class LiteSdkVersionParcel extends s4.a_2 {
    public static final Parcelable.Creator<LiteSdkVersionParcel> CREATOR = new Parcelable.Creator<LiteSdkVersionParcel>() {
        @Override
        public LiteSdkVersionParcel createFromParcel(Parcel in) {
            int end = b_2.B(in);
            while (in.dataPosition() < end) {
                b_2.A(in, b_2.t(in));
            }
            b_2.l(in, end);
            return new LiteSdkVersionParcel();
        }

        @Override
        public LiteSdkVersionParcel[] newArray(int size) {
            return new LiteSdkVersionParcel[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        c_2.b(out, c_2.a(out));
    }
}
