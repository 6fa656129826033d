/*
 * Turns an untyped binder into a MobileAdsSettingManagerProxy for the mobile ads setting manager
 * creator interface. Null stays null, a local object of that proxy type is reused, and any other
 * binder is wrapped in a new proxy. INSTANCE can be shared because the class has no fields.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

/**
 * Ads setting manager converter
 */
final public class MobileAdsSettingManagerCreatorConverter implements zzq
{
    public static final MobileAdsSettingManagerCreatorConverter INSTANCE = new MobileAdsSettingManagerCreatorConverter();

    @Override
    public final Object zza(Object value)
    {
        IBinder iBinder = (IBinder) value;
        if (iBinder == null)
        {
            return null;
        } else
        {
            IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
            return iInterface instanceof MobileAdsSettingManagerProxy ? (MobileAdsSettingManagerProxy) iInterface : new MobileAdsSettingManagerProxy(iBinder);
        }
    }
}
