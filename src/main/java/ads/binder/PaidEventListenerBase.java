/*
 * Declares the two calls that a paid-event receiver implements. Either call may throw
 * RemoteException.
 */
package ads.binder;

import android.os.RemoteException;

/**
 * Receives paid events.
 */
public abstract class PaidEventListenerBase {
    public abstract void Z2(AdValueParcel value) throws RemoteException;

    public abstract boolean zzf() throws RemoteException;
}
