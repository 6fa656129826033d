package api.manager;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The clients binding to their services. Step 0 takes the binding reports; when all are in, the clients that bound
 * are connected and the others keep the first failure.
 */
public final class ConnectingState {
    private final ConnectionStateManager stateManager;
    private int step;
    private int pendingReports;
    @Nullable
    private ConnectionResult failure;

    public ConnectingState(ConnectionStateManager stateManager, int pendingReports) {
        this.stateManager = stateManager;
        this.pendingReports = pendingReports;
    }

    public final ConnectionStateManager getStateManager() {
        return this.stateManager;
    }

    public final Lock getLock() {
        return this.stateManager.lock;
    }

    public final boolean isAtStep(int step) {
        return this.step == step;
    }

    public final void handleConnectionFailure(ConnectionResult result, @Nullable Api api, boolean autoManage) {
        if (this.failure == null) {
            this.failure = result;
        }
    }

    /** Counts one report in; true once every client has reported. */
    public final boolean allConnectionsReported() {
        return --this.pendingReports <= 0;
    }

    public final void continueConnecting() {
        this.step++;
        ConnectionStateManager manager = this.stateManager;
        if (this.failure != null) {
            for (Map.Entry<Api.AnyClientKey<?>, Api.Client> entry : manager.client.clients.entrySet()) {
                if (!entry.getValue().isConnected()) {
                    manager.connectionFailures.put(entry.getKey(), this.failure);
                }
            }
            if (manager.connectionFailures.size() == manager.client.clients.size()) {
                manager.resetState(this.failure);
                return;
            }
        }
        manager.setConnected();
        new Handler(manager.client.f()).post(new DispatchRunnable(this));
    }

    /** A connection failed outside the binding reports: connecting ends with it. */
    public final void x(ConnectionResult result) {
        this.stateManager.resetState(result);
    }

    public final ManagedGoogleApiClient getCallback() {
        return this.stateManager.connectionCallbacks;
    }

    @Nullable
    public final Bundle getCallbackArgument() {
        return null;
    }
}
