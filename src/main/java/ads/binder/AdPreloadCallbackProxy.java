/*
 * Client side of the ad preload callback interface, with two calls that differ only in their code.
 * V3 sends code 1 and u3 sends code 2, and each writes one PreloadConfiguration into the parcel
 * from w() with sr.c before handing it to t0.
 */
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

    public AdPreloadCallbackProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.internal.client.IAdPreloadCallback");
    }

    @Override
    public final void V3(PreloadConfiguration configuration) throws RemoteException
    {
        Parcel data = this.w();
        sr.c(data, configuration);
        this.t0(1, data);
    }

    @Override
    public final void u3(PreloadConfiguration configuration) throws RemoteException
    {
        Parcel data = this.w();
        sr.c(data, configuration);
        this.t0(2, data);
    }

}
