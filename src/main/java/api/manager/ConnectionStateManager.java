package api.manager;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zaba;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The connection state of a ManagedGoogleApiClient: no state while disconnected, a ConnectingState while the clients
 * bind, then an ApiConnectionHandler. Tasks that states post run on the client's looper.
 */
public final class ConnectionStateManager {
    public final ManagedGoogleApiClient client;
    public final ManagedGoogleApiClient connectionCallbacks;
    public final Map<Api.AnyClientKey<?>, ConnectionResult> connectionFailures = new HashMap<>();
    public final Lock lock = new ReentrantLock();
    @Nullable
    public zaba state;
    @Nullable
    public ConnectingState connecting;
    @Nullable
    public ConnectionResult lastResult;
    private final Handler handler;

    public ConnectionStateManager(ManagedGoogleApiClient client) {
        this.client = client;
        this.connectionCallbacks = client;
        this.handler = new Handler(client.f());
    }

    /** Connects every client; each reports its binding to the new connecting state. */
    public void connect() {
        this.lock.lock();
        try {
            this.connectionFailures.clear();
            ConnectingState connectingState = new ConnectingState(this, this.client.clients.size());
            this.connecting = connectingState;
            for (Api.Client apiClient : this.client.clients.values()) {
                apiClient.connect(new ServiceBindingReporter(connectingState, null, false));
            }
        } finally {
            this.lock.unlock();
        }
    }

    /** Api methods run on the connected clients from now on. */
    public void setConnected() {
        this.lock.lock();
        try {
            this.connecting = null;
            this.state = new ApiConnectionHandler(this);
        } finally {
            this.lock.unlock();
        }
    }

    /** Ends the current state; the result is null for a plain disconnect. */
    public void resetState(@Nullable ConnectionResult result) {
        this.lock.lock();
        try {
            this.connecting = null;
            this.state = null;
            this.lastResult = result;
        } finally {
            this.lock.unlock();
        }
    }

    public void postTask(ApiConnectionSuspendBase task) {
        this.handler.post(() -> task.run(this));
    }
}
