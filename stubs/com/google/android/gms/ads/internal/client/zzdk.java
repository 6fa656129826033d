// Stand-in for the Mobile Ads SDK's IOnAdInspectorClosedListener binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;
import android.os.RemoteException;

import ads.binder.AdErrorParcel;

public interface zzdk extends IInterface {
    void b0(AdErrorParcel error) throws RemoteException;
}
