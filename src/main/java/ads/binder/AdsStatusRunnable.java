package ads.binder;

/**
 * Runnable on ads status
 */
final public class AdsStatusRunnable implements Runnable
{

    public final MobileAdsInitializer initializer;

    /**
     * Only par is kept.
     */
    public AdsStatusRunnable(MobileAdsInitializer par, String ak)
    {
        this.initializer = par;
    }

    @Override
    public final void run()
    {
        // Passes null, so handleStatus must accept a null argument.
        this.initializer.handleStatus(null);
    }

}
