// Stand-in for the Mobile Ads SDK's ResponseInfo, renamed in the project's copy (not served): it wraps the remote
// response info; none for a null proxy.
package adsapi;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzdx;

public final class ResponseInfoWrapper {
    public final zzdx proxy;

    private ResponseInfoWrapper(zzdx proxy) {
        this.proxy = proxy;
    }

    @Nullable
    public static ResponseInfoWrapper fromProxy(@Nullable zzdx proxy) {
        return proxy == null ? null : new ResponseInfoWrapper(proxy);
    }
}
