// Stand-in for the Mobile Ads SDK's IOnAdMetadataChangedListener binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzdn extends IInterface {
    void zze() throws RemoteException;
}
