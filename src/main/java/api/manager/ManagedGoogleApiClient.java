/*
 * Presents a map of api clients as one GoogleApiClient. Connect and disconnect go to a
 * ConnectionStateManager, and api methods go into whatever state that manager holds. The client
 * counts as connected only while the manager has a non-null state. Running a method before then
 * throws. The manager reports back through a, which stores the connection hint, and c, which
 * stores the suspension cause.
 */
package api.manager;

import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A client over several api clients, run by a ConnectionStateManager. It is also the callback its states report the
 * connection (a) and suspensions (c) to.
 */
public final class ManagedGoogleApiClient extends GoogleApiClient {
    public final Map<Api.AnyClientKey<?>, Api.Client> clients;
    public final Set<ClientConnectionListener> connectionListeners = new HashSet<>();
    public final Set<GoogleApiClient.OnConnectionFailedListener> failedListeners = new HashSet<>();
    public final PendingResultTracker pendingResultTracker = new PendingResultTracker();
    public final ConnectionStateManager stateManager;
    private final Looper looper;
    @Nullable
    public Bundle connectionHint;
    /**
     * Stays -1 until c records a suspension.
     */
    public int suspendedCause = -1;

    public ManagedGoogleApiClient(Looper looper, Map<Api.AnyClientKey<?>, Api.Client> clients) {
        this.looper = looper;
        this.clients = clients;
        // Must follow the looper assignment, because the manager's constructor calls f() to build
        // its Handler and would otherwise read a null looper.
        this.stateManager = new ConnectionStateManager(this);
    }

    @Override
    public void connect() {
        // The manager clears old failures and starts a new connecting state that expects one
        // report per client.
        this.stateManager.connect();
    }

    @Override
    public void disconnect() {
        // Resets only when there is no state or the state's a() returns true; otherwise the
        // current state is kept. Passing null records a plain disconnect with no result.
        if (this.stateManager.state == null || this.stateManager.state.a()) {
            this.stateManager.resetState(null);
        }
    }

    @Override
    public void d(String prefix, @Nullable FileDescriptor descriptor, PrintWriter writer, @Nullable String[] args) {
        // Prints lines such as "connected=false" and "clients=2", each after the prefix.
        writer.append(prefix).append("connected=").println(g());
        writer.append(prefix).append("clients=").println(this.clients.size());
    }

    @Override
    public boolean g() {
        // Stays false while the clients are still binding, because the manager sets a state only
        // in setConnected.
        return this.stateManager.state != null;
    }

    @Override
    public void h(@NonNull GoogleApiClient.OnConnectionFailedListener listener) {
        this.failedListeners.add(listener);
    }

    @Override
    public void i(@NonNull GoogleApiClient.OnConnectionFailedListener listener) {
        this.failedListeners.remove(listener);
    }

    @Override
    public <A extends Api.AnyClient, T extends com.google.android.gms.common.api.internal.a_2<? extends Result, A>> T e(@NonNull T apiMethod) {
        // This also throws during connecting, since the state stays null until every binding has
        // reported.
        if (this.stateManager.state == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        // The same method object is returned, so the caller can keep working with it.
        this.stateManager.state.c(apiMethod);
        return apiMethod;
    }

    @Override
    public Looper f() {
        return this.looper;
    }

    @Override
    public void j(ClientConnectionListener listener) {
        this.connectionListeners.add(listener);
    }

    /** The connection is up. */
    public void a(@Nullable Bundle connectionHint) {
        this.connectionHint = connectionHint;
    }

    /** The connection was suspended; the flag tells whether a disconnect was waiting on listeners. */
    public void c(int cause, boolean waitingForListeners) {
        this.suspendedCause = cause;
    }
}
