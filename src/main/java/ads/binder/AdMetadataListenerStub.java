/*
 * Base for receiving ad metadata listener calls, plus asInterface, which turns a binder into a
 * zzby. A binder whose local interface is already a zzby is returned as it is, and any other
 * binder is wrapped in an AdMetadataListenerProxy.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzby;
import com.google.android.gms.internal.ads.rr;

/**
 * Ad Metadata listener
 */
public abstract class AdMetadataListenerStub extends rr implements zzby
{
    /**
     * Get AdMetadata listener proxy
     *
     * @param binder Binder
     * @return zzby
     */
    public static zzby asInterface(IBinder binder)
    {
        // A null binder yields null rather than a proxy.
        if (binder == null)
        {
            return null;
        } else
        {
            // queryLocalInterface returns the local object only when the binder lives in this
            // process under that name. For a remote binder it returns null, so a proxy is built
            // instead.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdMetadataListener");
            return iInterface instanceof zzby ? (zzby) iInterface : new AdMetadataListenerProxy(binder);
        }
    }


    protected AdMetadataListenerStub()
    {
        super("com.google.android.gms.ads.internal.client.IAdMetadataListener");
    }
}
