package ads.binder;

/**
 * The status entry of the MobileAds service in InitializationStatusImpl.
 */
public final class MobileAdsService {
    public final MobileAdsInitializer initializer;

    public MobileAdsService(MobileAdsInitializer initializer) {
        this.initializer = initializer;
    }
}
