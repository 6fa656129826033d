package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import s4.b_2;
import s4.c_2;

/**
 * Ad size: width (field 1) and height (field 2).
 */
public final class AdSizeParcel extends s4.a_2 {
    public static final Parcelable.Creator<AdSizeParcel> CREATOR = new Parcelable.Creator<AdSizeParcel>() {
        @Override
        public AdSizeParcel createFromParcel(Parcel in) {
            int end = b_2.B(in);
            int width = 0;
            int height = 0;
            while (in.dataPosition() < end) {
                int header = b_2.t(in);
                int id = b_2.m(header);
                if (id == 1) {
                    width = b_2.v(in, header);
                } else if (id == 2) {
                    height = b_2.v(in, header);
                } else {
                    b_2.A(in, header);
                }
            }
            b_2.l(in, end);
            return new AdSizeParcel(width, height);
        }

        @Override
        public AdSizeParcel[] newArray(int size) {
            return new AdSizeParcel[size];
        }
    };

    public final int width;
    public final int height;

    public AdSizeParcel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Same width and height. */
    public final boolean matches(AdSizeParcel other) {
        return other != null && this.width == other.width && this.height == other.height;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = c_2.a(out);
        c_2.m(out, 1, this.width);
        c_2.m(out, 2, this.height);
        c_2.b(out, header);
    }
}
