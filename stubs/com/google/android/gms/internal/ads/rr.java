// Stand-in for the Mobile Ads SDK's binder stub base, renamed by R8 in the project's copy (not served): a Binder that
// is its own local interface, checks the interface token and hands each call to u6.
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class rr extends Binder implements IInterface {
    protected rr(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else if (getInterfaceDescriptor() != null) {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return u6(code, data, reply, flags);
    }

    /** Handles one call; false when the code is not this interface's. */
    public boolean u6(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
