// Stand-in for the Mobile Ads SDK's main-thread holder, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.util.client;

import android.os.Handler;
import android.os.Looper;

public final class f_2 {
    public static final Handler b = new Handler(Looper.getMainLooper());

    private f_2() {
    }
}
