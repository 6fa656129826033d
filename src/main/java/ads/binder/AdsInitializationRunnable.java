/*
 * Wraps a MobileAdsInitializer so that its initialization handling can be queued as a Runnable.
 */
package ads.binder;

/**
 * Ads initialization
 */
final public class AdsInitializationRunnable implements Runnable
{

    public final MobileAdsInitializer initializer;

    /**
     * Only initializer is kept.
     */
    public AdsInitializationRunnable(MobileAdsInitializer initializer, String ak)
    {
        this.initializer = initializer;
    }

    @Override
    public final void run()
    {
        // The argument is always null, whichever thread runs this.
        this.initializer.handleInitialization(null);
    }

}
