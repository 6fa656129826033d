// Stand-in for the Mobile Ads SDK's IAdListener binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;
import android.os.RemoteException;

import ads.binder.AdErrorParcel;

public interface zzbh extends IInterface {
    void G(AdErrorParcel error) throws RemoteException;

    void zzb() throws RemoteException;

    void zzc(int errorCode) throws RemoteException;

    void zze() throws RemoteException;

    void zzf() throws RemoteException;

    void zzg() throws RemoteException;

    void zzh() throws RemoteException;

    void zzi() throws RemoteException;

    void zzj() throws RemoteException;
}
