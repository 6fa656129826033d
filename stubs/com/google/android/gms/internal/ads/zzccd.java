// Stand-in for a Mobile Ads SDK callback interface, renamed by R8 in the project's copy (not served): the reply of a
// lightweight ads request, which takes the request's error.
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzccd extends IInterface {
    void zzb(String errorMessage) throws RemoteException;
}
