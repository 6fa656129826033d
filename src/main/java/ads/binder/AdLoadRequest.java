package ads.binder;

/**
 * An ad load and the holder of its listener.
 */
public final class AdLoadRequest {
    public final AdListenerHolder listenerHolder;

    public AdLoadRequest(AdListenerHolder listenerHolder) {
        this.listenerHolder = listenerHolder;
    }
}
