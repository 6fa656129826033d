/*
 * Handles a posted connection result for one ClientConnectionCallbacks and does nothing if no h_2
 * is registered for its key. A failure is handed to the h_2's q. A success marks the callbacks
 * ready, then either requests the remote service at once for clients that need no sign-in, or
 * resumes the sign-in path.
 */
package api.manager;

import com.google.android.gms.common.ConnectionResult;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Objects;

@Instrumented
public final class ServiceConnectRunnable implements Runnable {
    public final ConnectionResult result;
    public final ClientConnectionCallbacks owner;

    public ServiceConnectRunnable(ClientConnectionCallbacks owner, ConnectionResult result) {
        this.result = result;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public final void run() {
        ClientConnectionCallbacks callbacks = this.owner;
        com.google.android.gms.common.api.internal.h_2 apiManager =
                callbacks.manager.c().get(callbacks.getKey());
        if (apiManager == null) {
            return;
        }
        if (this.result.isSuccess()) {
            callbacks.setReady(true);
            // Clients without sign-in fetch the service with a null accessor and their
            // connectionless scopes. Clients with sign-in go to resume, which sends only once an
            // accessor has been stored.
            if (!callbacks.getClient().requiresSignIn()) {
                try {
                    callbacks.getClient().getRemoteService(null, callbacks.getClient().getScopesForConnectionlessNonSignIn());
                    return;
                } catch (SecurityException e) {
                    LogInstrumentation.e("GoogleApiManager", "Failed to get service from broker. ", e);
                    this.owner.getClient().disconnect("Failed to get service from broker.");
                    apiManager.q(new ConnectionResult(ConnectionResult.DEVELOPER_ERROR), null);
                    return;
                }
            }
            callbacks.resume();
            return;
        }
        apiManager.q(this.result, null);
    }
}
