/*
 * Wraps a remote IBinder under the IAdPreloaderCreator descriptor and adds no methods of its own.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.qr;

/**
 * Ad preloader creator proxy
 */
public final class AdPreloaderProxy extends qr implements IInterface {
    public AdPreloaderProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.client.IAdPreloaderCreator");
    }
}
