package api.manager;

/**
 * Connection results of a connecting client; a failure goes to the target state.
 */
public final class ConnectionResultCallbacks {
    public final ConnectingState target;

    public ConnectionResultCallbacks(ConnectingState target) {
        this.target = target;
    }
}
