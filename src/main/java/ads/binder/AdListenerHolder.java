package ads.binder;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzbh;

/**
 * Holds the ad listener of a load request; it may be null.
 */
public final class AdListenerHolder {
    @Nullable
    private final zzbh adListener;

    public AdListenerHolder(@Nullable zzbh adListener) {
        this.adListener = adListener;
    }

    @Nullable
    public final zzbh getAdListener() {
        return this.adListener;
    }
}
