package api.manager;

/**
 * Told when the client disconnects; the disconnect waits for the listeners.
 */
public interface ClientConnectionListener {
    void onDisconnect();
}
