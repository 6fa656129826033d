/*
 * Safe-parcelable preload request carrying an ad unit id, a time in milliseconds, an optional
 * AdErrorParcel, an extras Bundle and four strings under field ids 1 to 8. writeToParcel writes
 * the fields in id order, and PreloadRequestParcelCreator reads them back by id, so each id must
 * mean the same field in both classes. timeMillis and errorParcel can be reassigned, so each
 * writeToParcel reflects their values at that moment.
 */
package ads.binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Safe-parcelable preload request.
 */
@SafeParcelable.Class(creator = "PreloadRequestParcelCreator")
final public class PreloadRequestParcel extends AbstractSafeParcelable
{
    @SafeParcelable.Field(id = 1)
    public final String adUnitId;
    /**
     * timeMillis and errorParcel are not final and can change after construction. Every other field
     * is fixed.
     */
    @SafeParcelable.Field(id = 2)
    public long timeMillis;
    @SafeParcelable.Field(id = 3)
    @Nullable
    public AdErrorParcel errorParcel;
    /**
     * The constructor stores the caller's Bundle reference, so later changes to that Bundle show
     * up in what writeToParcel writes.
     */
    @SafeParcelable.Field(id = 4)
    public final Bundle extras;
    @SafeParcelable.Field(id = 5)
    public final String requestHash;
    @SafeParcelable.Field(id = 6)
    public final String keyword;
    @SafeParcelable.Field(id = 7)
    public final String category;
    @SafeParcelable.Field(id = 8)
    public final String label;

    public static final Parcelable.Creator<PreloadRequestParcel> CREATOR = new PreloadRequestParcelCreator();

    /**
     * The timeout argument is stored as timeMillis.
     */
    @SafeParcelable.Constructor
    public PreloadRequestParcel(@SafeParcelable.Param(id = 1) String id,
                                @SafeParcelable.Param(id = 2) long timeout,
                                @Nullable  @SafeParcelable.Param(id = 3) AdErrorParcel errorParcel,
                                @SafeParcelable.Param(id = 4) Bundle extras,
                                @SafeParcelable.Param(id = 5) String requestHash,
                                @SafeParcelable.Param(id = 6) String keyword,
                                @SafeParcelable.Param(id = 7) String category,
                                @SafeParcelable.Param(id = 8) String label)
    {
        this.adUnitId = id;
        this.timeMillis = timeout;
        this.errorParcel = errorParcel;
        this.extras = extras;
        this.requestHash = requestHash;
        this.keyword = keyword;
        this.category = category;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 1, this.adUnitId, false);
        SafeParcelWriter.writeLong(out, 2, this.timeMillis);
        // Because false is passed, a null errorParcel is omitted, like any null string or Bundle
        // here, and PreloadRequestParcelCreator then leaves that field at null.
        SafeParcelWriter.writeParcelable(out, 3, this.errorParcel, flags, false);
        SafeParcelWriter.writeBundle(out, 4, this.extras, false);
        SafeParcelWriter.writeString(out, 5, this.requestHash, false);
        SafeParcelWriter.writeString(out, 6, this.keyword, false);
        SafeParcelWriter.writeString(out, 7, this.category, false);
        SafeParcelWriter.writeString(out, 8, this.label, false);
        // The size recorded here covers only the fields written above, so any new field must be
        // written before this line.
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
