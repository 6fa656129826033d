// Stand-in for the Mobile Ads SDK's logger, renamed by R8 in the project's copy (not served): it logs under "Ads".
package com.google.android.gms.ads.internal.util.client;

import android.util.Log;

public final class n_2 {
    private n_2() {
    }

    public static void c(String message) {
        Log.e("Ads", message);
    }

    public static void d(String message, Throwable error) {
        Log.e("Ads", message, error);
    }

    public static void g(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
