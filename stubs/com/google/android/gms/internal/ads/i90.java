// Stand-in for the Mobile Ads SDK's adapter creator binder helper, renamed by R8 in the project's copy (not served):
// v6 gives the local adapter creator, or a proxy on a remote binder.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public final class i90 extends qr implements zzbuq {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.internal.mediation.client.IAdapterCreator";

    private i90(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    public static zzbuq v6(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof zzbuq ? (zzbuq) local : new i90(binder);
    }
}
