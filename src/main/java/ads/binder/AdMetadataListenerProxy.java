/*
 * Client side of the ad metadata listener: zze passes call code 1 and the parcel from w() to t0
 * and writes no arguments of its own. AdMetadataListenerStub.asInterface builds this proxy.
 */
package ads.binder;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzby;
import com.google.android.gms.internal.ads.qr;

/**
 * Ad metadata listener
 */
final public class AdMetadataListenerProxy extends qr implements zzby
{
    public AdMetadataListenerProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.internal.client.IAdMetadataListener");
    }

    @Override
    public final void zze() throws RemoteException
    {
        this.t0(1, this.w());
    }

}
