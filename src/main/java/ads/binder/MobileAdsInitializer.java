package ads.binder;

import androidx.annotation.Nullable;

/**
 * Records the initialization and status requests that AdsInitializationRunnable and AdsStatusRunnable run; the
 * listener may be null.
 */
public final class MobileAdsInitializer {
    public boolean initializationHandled;
    public boolean statusHandled;

    public final void handleInitialization(@Nullable Object listener) {
        this.initializationHandled = true;
    }

    public final void handleStatus(@Nullable Object listener) {
        this.statusHandled = true;
    }
}
