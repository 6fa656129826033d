// Stand-in for the Mobile Ads SDK's ad overlay binder helper, renamed by R8 in the project's copy (not served): v6
// gives the overlay that a binder holds in this process, else null.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class lc0 {
    private lc0() {
    }

    public static Object v6(IBinder binder) {
        return binder == null ? null : binder.queryLocalInterface("com.google.android.gms.ads.internal.overlay.client.IAdOverlay");
    }
}
