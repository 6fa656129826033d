/*
 * Wraps a remote IBinder under the IMobileAdsSettingManagerCreator descriptor and adds no methods
 * of its own.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.qr;

/**
 * Mobile ads setting manager creator proxy
 */
public final class MobileAdsSettingManagerProxy extends qr implements IInterface {
    public MobileAdsSettingManagerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
    }
}
