/*
 * Reports initialization status as a map with a single entry: a MobileAdsService for the held
 * initializer, stored under the MobileAds class name.
 */
package ads.binder;

import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads initialization status
 */
final public class InitializationStatusImpl implements InitializationStatus
{
    public final MobileAdsInitializer initializer;

    public InitializationStatusImpl(MobileAdsInitializer initializer)
    {
        this.initializer = initializer;
    }

    @Override
    public final Map a()
    {
        // A new map and a new service are built on each call, so changes a caller makes to the
        // result never reach later calls.
        Map map = new HashMap();
        map.put("com.google.android.gms.ads.MobileAds", new MobileAdsService(this.initializer));
        return map;
    }

}
