// Stand-in for the Mobile Ads SDK's IAdPreloadCallback binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;
import android.os.RemoteException;

import ads.binder.PreloadConfiguration;

public interface zzcb extends IInterface {
    void V3(PreloadConfiguration configuration) throws RemoteException;

    void u3(PreloadConfiguration configuration) throws RemoteException;
}
