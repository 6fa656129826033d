/*
 * Safe-parcelable description of one preload setup, with ad unit id, ad type, ad size, maximum ad
 * count and an enabled flag under field ids 1 to 5. equals and hashCode rest on the first three
 * fields only, so copies made by withMaxAdCount stay equal to the original. writeToParcel writes
 * the fields in id order, and CREATOR is a PreloadConfigurationCreator.
 */
package ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Objects;

/**
 * Preload configuration
 */
@SafeParcelable.Class(creator = "PreloadConfigurationCreator")
final public class PreloadConfiguration extends AbstractSafeParcelable
{

    public static final Parcelable.Creator<PreloadConfiguration> CREATOR = new PreloadConfigurationCreator();
    @SafeParcelable.Field(id = 1)
    public final String adUnitId;
    @SafeParcelable.Field(id = 2)
    public final int adType;
    @SafeParcelable.Field(id = 3)
    public final AdSizeParcel adSize;
    @SafeParcelable.Field(id = 4)
    public final int maxAdCount;
    @SafeParcelable.Field(id = 5)
    public final boolean enabled;

    @SafeParcelable.Constructor
    public PreloadConfiguration
            (

                    @SafeParcelable.Param(id = 1) String adUnitId,
                    @SafeParcelable.Param(id = 2) int adType,
                    @SafeParcelable.Param(id = 3) AdSizeParcel adSize,
                    @SafeParcelable.Param(id = 4) int maxAdCount,
                    @SafeParcelable.Param(id = 5) boolean enabled
            )
    {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.adSize = adSize;
        this.maxAdCount = maxAdCount;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(@Nullable Object object)
    {
        if (this == object)
        {
            return true;
        } else
        {
            if (object instanceof PreloadConfiguration)
            {
                PreloadConfiguration other = (PreloadConfiguration) object;
                // maxAdCount and enabled are ignored, so configs that differ only there, say 3
                // versus 5 ads, compare equal. adSize is compared with matches rather than equals.
                // A null adUnitId on this side throws NullPointerException.
                if (this.adUnitId.equals(other.adUnitId)
                        && this.adType == other.adType
                        && this.adSize.matches(other.adSize))
                {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Hashes the same three fields that equals compares, leaving maxAdCount and enabled out.
        return Objects.hash(new Object[]{this.adUnitId, this.adType, this.adSize});
    }

    public final PreloadConfiguration withMaxAdCount(int maxAdCount)
    {
        // A count of zero or less keeps the current one. On a config with maxAdCount 4,
        // withMaxAdCount(0) gives 4 and withMaxAdCount(2) gives 2. A new object is returned either
        // way.
        if (maxAdCount <= 0)
        {
            maxAdCount = this.maxAdCount;
        }

        return new PreloadConfiguration(this.adUnitId, this.adType, this.adSize, maxAdCount, this.enabled);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(out);
        // Because false is passed as the last argument, a null adUnitId or adSize is left out of
        // the parcel rather than written as null.
        SafeParcelWriter.writeString(out, 1, this.adUnitId, false);
        SafeParcelWriter.writeInt(out, 2, this.adType);
        SafeParcelWriter.writeParcelable(out, 3, this.adSize, flags, false);
        SafeParcelWriter.writeInt(out, 4, this.maxAdCount);
        SafeParcelWriter.writeBoolean(out, 5, this.enabled);
        SafeParcelWriter.finishObjectHeader(out, header);

    }
}
