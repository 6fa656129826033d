/*
 * Client side of the ad metadata changed listener: zze passes call code 1 and the parcel from w()
 * to t0 and writes no arguments of its own.
 */
package ads.binder;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdn;
import com.google.android.gms.internal.ads.qr;

/**
 * Ad Metadata changed listener
 */
final public class AdMetadataChangedListenerProxy extends qr implements zzdn
{
    public AdMetadataChangedListenerProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
    }

    @Override
    public final void zze() throws RemoteException
    {
        this.t0(1, this.w());
    }

}
