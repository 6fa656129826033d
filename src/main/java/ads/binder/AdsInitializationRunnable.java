package ads.binder;

/**
 * Ads initialization
 */
final public class AdsInitializationRunnable implements Runnable
{

    public final MobileAdsInitializer initializer;

    /**
     * Only par is kept.
     */
    public AdsInitializationRunnable(MobileAdsInitializer par, String ak)
    {
        this.initializer = par;
    }

    @Override
    public final void run()
    {
        // Passes null, so handleInitialization must accept a null argument.
        this.initializer.handleInitialization(null);
    }

}
