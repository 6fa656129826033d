package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzcb;
import com.google.android.gms.internal.ads.qr;
import com.google.android.gms.internal.ads.sr;

/**
 * Ad preload callback proxy
 */
final public class AdPreloadCallbackProxy extends qr implements zzcb
{

    public AdPreloadCallbackProxy(IBinder par)
    {
        super(par, "com.google.android.gms.ads.internal.client.IAdPreloadCallback");
    }

    /**
     * V3 sends transaction 1 and u3 sends transaction 2. Swapping the codes would invoke the other
     * callback on the remote side.
     */
    @Override
    public final void V3(PreloadConfiguration par) throws RemoteException
    {
        Parcel data = this.w();
        sr.c(data, par);
        this.t0(1, data);
    }

    @Override
    public final void u3(PreloadConfiguration par) throws RemoteException
    {
        Parcel data = this.w();
        sr.c(data, par);
        this.t0(2, data);
    }

}
