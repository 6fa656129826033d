/*
 * Wraps a remote binder as a zzdx client, handing the base class the binder and the IResponseInfo
 * interface descriptor.
 */
package ads.binder;

import android.os.IBinder;

import com.google.android.gms.ads.internal.client.zzdx;
import com.google.android.gms.internal.ads.qr;

/**
 * Response info proxy
 */
public final class ResponseInfoProxy extends qr implements zzdx {
    public ResponseInfoProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.client.IResponseInfo");
    }
}
