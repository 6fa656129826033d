// Stand-in for the Mobile Ads SDK's IClientApi binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface zzco extends IInterface {
    IBinder zzg(IObjectWrapper activity) throws RemoteException;
}
