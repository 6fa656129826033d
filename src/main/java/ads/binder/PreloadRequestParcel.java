package ads.binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import s4.c_2;

/**
 * Safe-parcelable preload request.
 */
@SafeParcelable.Class(creator = "PreloadRequestParcelCreator")
final public class PreloadRequestParcel extends s4.a_2
{
    /**
     * Field ids 1 to 8 in writeToParcel are the ids PreloadRequestParcelCreator switches on.
     */
    @SafeParcelable.Field(id = 1)
    public final String adUnitId;
    /**
     * timeMillis and adSize are not final and can change after construction. Every other field is
     * fixed.
     */
    @SafeParcelable.Field(id = 2)
    public long timeMillis;
    @SafeParcelable.Field(id = 3)
    @Nullable
    public AdErrorParcel adSize;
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
     * The timeout argument is stored as timeMillis, and par is stored as adSize.
     */
    @SafeParcelable.Constructor
    public PreloadRequestParcel(@SafeParcelable.Param(id = 1) String id,
                                @SafeParcelable.Param(id = 2) long timeout,
                                @Nullable  @SafeParcelable.Param(id = 3) AdErrorParcel par,
                                @SafeParcelable.Param(id = 4) Bundle extras,
                                @SafeParcelable.Param(id = 5) String requestHash,
                                @SafeParcelable.Param(id = 6) String keyword,
                                @SafeParcelable.Param(id = 7) String category,
                                @SafeParcelable.Param(id = 8) String label)
    {
        this.adUnitId = id;
        this.timeMillis = timeout;
        this.adSize = par;
        this.extras = extras;
        this.requestHash = requestHash;
        this.keyword = keyword;
        this.category = category;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel par, int res)
    {
        // The write order follows the field ids 1 to 8. Renumbering a field here without changing
        // the creator's case label puts that value into the wrong field, or into none, when read
        // back.
        int header = c_2.a(par);
        c_2.t(par, 1, this.adUnitId, false);
        c_2.q(par, 2, this.timeMillis);
        c_2.s(par, 3, this.adSize, res, false);
        c_2.e(par, 4, this.extras, false);
        c_2.t(par, 5, this.requestHash, false);
        c_2.t(par, 6, this.keyword, false);
        c_2.t(par, 7, this.category, false);
        c_2.t(par, 8, this.label, false);
        c_2.b(par, header);
    }
}
