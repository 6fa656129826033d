// Stand-in for the Mobile Ads SDK's video controller interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzblp extends IInterface {
    boolean zzk() throws RemoteException;

    boolean zzl() throws RemoteException;
}
