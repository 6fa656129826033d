// Stand-in for the Mobile Ads SDK's LoadAdError, renamed in the project's copy (not served): an AdError with the
// response info.
package adsapi;

import androidx.annotation.Nullable;

public final class LoadErrorInfo extends AdErrorInfo {
    @Nullable
    public final ResponseInfoWrapper responseInfo;

    public LoadErrorInfo(int code, String domain, String message, @Nullable AdErrorInfo cause, @Nullable ResponseInfoWrapper responseInfo) {
        super(code, domain, message, cause);
        this.responseInfo = responseInfo;
    }
}
