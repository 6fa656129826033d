/*
 * Wraps a MobileAdsInitializer so that its status handling can be queued as a Runnable.
 */
package ads.binder;

/**
 * Runnable on ads status
 */
final public class AdsStatusRunnable implements Runnable
{

    public final MobileAdsInitializer initializer;

    /**
     * Only initializer is kept.
     */
    public AdsStatusRunnable(MobileAdsInitializer initializer, String ak)
    {
        this.initializer = initializer;
    }

    @Override
    public final void run()
    {
        // handleStatus always receives null here.
        this.initializer.handleStatus(null);
    }

}
