/*
 * Turns an untyped binder into an AdPreloaderProxy for the ad preloader creator interface. A local
 * object registered under that name is reused, and any other binder is wrapped in a new proxy. The
 * class has no fields, so the single INSTANCE can be shared.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

/**
 * Converts a binder into an ad preloader creator proxy.
 */
final public class AdPreloaderCreatorConverter implements zzq
{
    public static final AdPreloaderCreatorConverter INSTANCE = new AdPreloaderCreatorConverter();

    @Override
    public final Object zza(Object value)
    {
        // A non-null value that is not an IBinder fails here with ClassCastException.
        IBinder binder = (IBinder)value;
        if (binder == null)
        {
            return null;
        }
        else
        {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdPreloaderCreator");
            return iInterface instanceof AdPreloaderProxy ? (AdPreloaderProxy)iInterface : new AdPreloaderProxy(binder);
        }
    }
}
