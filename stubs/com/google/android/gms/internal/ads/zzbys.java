// Stand-in for the Mobile Ads SDK's ad overlay creator interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface zzbys extends IInterface {
    IBinder zze(IObjectWrapper activity) throws RemoteException;
}
