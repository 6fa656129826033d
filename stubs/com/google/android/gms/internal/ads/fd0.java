// Stand-in for the Mobile Ads SDK's crash reporter, renamed by R8 in the project's copy (not served): it logs.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class fd0 {
    public static fd0 c(Context context) {
        return new fd0();
    }

    public void b(Throwable error, String where) {
        Log.e("Ads", where, error);
    }
}
