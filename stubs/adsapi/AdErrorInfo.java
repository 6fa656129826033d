// Stand-in for the Mobile Ads SDK's AdError, renamed in the project's copy (not served): code, domain, message and
// the cause.
package adsapi;

import androidx.annotation.Nullable;

public class AdErrorInfo {
    public final int code;
    public final String domain;
    public final String message;
    @Nullable
    public final AdErrorInfo cause;

    public AdErrorInfo(int code, String domain, String message) {
        this(code, domain, message, null);
    }

    public AdErrorInfo(int code, String domain, String message, @Nullable AdErrorInfo cause) {
        this.code = code;
        this.domain = domain;
        this.message = message;
        this.cause = cause;
    }
}
