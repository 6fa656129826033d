// Stand-in for the Mobile Ads SDK's lightweight ads service base, renamed by R8 in the project's copy (not served):
// the calls that the project's stub answers.
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.RemoteException;

import ads.binder.AdSizeParcel;

import com.google.android.gms.ads.internal.client.zzdn;
import com.google.android.gms.ads.internal.client.zzdq;
import com.google.android.gms.ads.internal.client.zzdx;
import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class hf0 {
    public abstract void H2(tf0 data) throws RemoteException;

    public abstract void S1(AdSizeParcel size, zzccd reply) throws RemoteException;

    public abstract void Z0(nf0 data) throws RemoteException;

    public abstract void a0(IObjectWrapper data) throws RemoteException;

    public abstract void a3(zzcbz data) throws RemoteException;

    public abstract void a5(zzdn data) throws RemoteException;

    public abstract String j() throws RemoteException;

    public abstract void m5(long data) throws RemoteException;

    public abstract void s6(boolean data) throws RemoteException;

    public abstract void t1(zzdq data) throws RemoteException;

    public abstract void u2(AdSizeParcel size, zzccd reply) throws RemoteException;

    public abstract void w3(IObjectWrapper data, boolean dnd) throws RemoteException;

    public abstract Bundle zzg() throws RemoteException;

    public abstract boolean zzi() throws RemoteException;

    public abstract String zzj() throws RemoteException;

    public abstract zzcbt zzl() throws RemoteException;

    public abstract zzdx zzm() throws RemoteException;

    public abstract long zzq() throws RemoteException;
}
