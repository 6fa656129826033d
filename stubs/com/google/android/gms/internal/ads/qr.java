// Stand-in for the Mobile Ads SDK's binder proxy base, renamed by R8 in the project's copy (not served): it holds the
// remote binder, starts each call's parcel with the interface token and transacts it.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class qr implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected qr(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A new call parcel holding the interface token. */
    protected final Parcel w() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Transacts and returns the reply, the remote exception read from it; the caller recycles the reply. */
    protected final Parcel R(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /** Transacts a call with no result. */
    protected final void t0(int code, Parcel data) throws RemoteException {
        R(code, data).recycle();
    }
}
