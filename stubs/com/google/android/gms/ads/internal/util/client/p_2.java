// Stand-in for the Mobile Ads SDK's remote-module loading error, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.util.client;

public final class p_2 extends Exception {
    public p_2(Throwable cause) {
        super(cause);
    }
}
