/*
 * Sends an ad width and height through a Parcel in safe-parcel form. writeToParcel puts them
 * inside an object header as fields 1 and 2, and CREATOR reads them back by those ids, so both
 * sides must keep the same numbering.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Ad size: width (field 1) and height (field 2).
 */
public final class AdSizeParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AdSizeParcel> CREATOR = new Parcelable.Creator<AdSizeParcel>() {
        @Override
        public AdSizeParcel createFromParcel(Parcel in) {
            int end = SafeParcelReader.validateObjectHeader(in);
            // Absent fields stay 0, so data that carries only field 1 with 320 gives a 320 by 0
            // size.
            int width = 0;
            int height = 0;
            while (in.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(in);
                int id = SafeParcelReader.getFieldId(header);
                if (id == 1) {
                    width = SafeParcelReader.readInt(in, header);
                } else if (id == 2) {
                    height = SafeParcelReader.readInt(in, header);
                } else {
                    // Any other id is skipped by its length instead of failing.
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
            SafeParcelReader.ensureAtEnd(in, end);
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
        // A null argument returns false rather than throwing. Both ints must be equal, so 320x50
        // against 320x100 gives false.
        return other != null && this.width == other.width && this.height == other.height;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned position marks the header whose length finishObjectHeader fills in, so
        // every field must be written between these two calls.
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.width);
        SafeParcelWriter.writeInt(out, 2, this.height);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
