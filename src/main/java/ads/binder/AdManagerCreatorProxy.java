/*
 * Builds the request for call code 2 on the ad manager creator interface and returns the binder
 * that comes back. createAdManager writes its arguments in a fixed order: context, request,
 * string, version info, a version number and then mode. The receiving side must read them in that
 * same order.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.qr;
import com.google.android.gms.internal.ads.sr;
import com.google.android.gms.internal.ads.zzbuq;

/**
 * Create ad manager creator proxy
 */
final public class AdManagerCreatorProxy extends qr implements IInterface
{

    public AdManagerCreatorProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.internal.client.IAdManagerCreator");
    }

    public final IBinder createAdManager(IObjectWrapper context, AdRequestParcel adRequestParcel, String s, zzbuq versionInfoParcel, int version, int mode) throws RemoteException
    {
        Parcel data = w();
        sr.e(data, context);
        sr.c(data, adRequestParcel);
        data.writeString(s);
        sr.e(data, versionInfoParcel);
        // A fixed version code is sent; the version argument is not used.
        data.writeInt(260910000);
        data.writeInt(mode);
        // R sends data with code 2 and yields the reply parcel. The binder is read before recycle,
        // because the reply must not be used once it has been recycled.
        Parcel reply = R(2, data);
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder;
    }

}
