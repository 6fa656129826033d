// Stand-in for the Mobile Ads SDK's ILiteSdkInfo binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;
import android.os.RemoteException;

import ads.binder.LiteSdkVersionParcel;

import com.google.android.gms.internal.ads.zzbuq;

public interface zzcv extends IInterface {
    zzbuq getAdapterCreator() throws RemoteException;

    LiteSdkVersionParcel getLiteSdkVersion() throws RemoteException;
}
