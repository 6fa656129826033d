/*
 * Carries an object with no fields through a Parcel. It writes only an object header, and CREATOR
 * reads one back, skipping whatever fields are inside.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Version of the lite SDK, as ILiteSdkInfo returns it; it carries no fields of its own.
 */
public final class LiteSdkVersionParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LiteSdkVersionParcel> CREATOR = new Parcelable.Creator<LiteSdkVersionParcel>() {
        @Override
        public LiteSdkVersionParcel createFromParcel(Parcel in) {
            int end = SafeParcelReader.validateObjectHeader(in);
            // Every field is skipped, so data with extra fields still parses into a blank
            // instance.
            while (in.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(in, SafeParcelReader.readHeader(in));
            }
            SafeParcelReader.ensureAtEnd(in, end);
            return new LiteSdkVersionParcel();
        }

        @Override
        public LiteSdkVersionParcel[] newArray(int size) {
            return new LiteSdkVersionParcel[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The header is still written because the reader validates a header before its loop, so an
        // object with no fields is a header of zero length.
        SafeParcelWriter.finishObjectHeader(out, SafeParcelWriter.beginObjectHeader(out));
    }
}
