// Stand-in for the Mobile Ads SDK's ad overlay creator binder helper, renamed by R8 in the project's copy (not
// served): v6 gives the overlay creator that a binder holds in this process, else null.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public final class nc0 {
    private nc0() {
    }

    public static zzbys v6(IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface("com.google.android.gms.ads.internal.overlay.client.IAdOverlayCreator");
        return local instanceof zzbys ? (zzbys) local : null;
    }
}
