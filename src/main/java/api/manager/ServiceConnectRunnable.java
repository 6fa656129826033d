package api.manager;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Objects;

/**
 * Handles a service-connection result on the manager's handler. It does nothing if no manager is
 * registered for the key anymore.
 */
@Instrumented
public final class ServiceConnectRunnable implements Runnable {
    public final q4.b_2 result;
    public final ClientConnectionCallbacks owner;

    public ServiceConnectRunnable(ClientConnectionCallbacks owner, q4.b_2 result) {
        this.result = result;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public final void run() {
        ClientConnectionCallbacks callbacks = this.owner;
        com.google.android.gms.common.api.internal.h_2 apiManager =
                (com.google.android.gms.common.api.internal.h_2) callbacks.manager.c().get(callbacks.getKey());
        if (apiManager == null) {
            return;
        }
        // On success the callbacks become ready. Clients without sign-in request the service at
        // once, using the connectionless scopes.
        if (this.result.B()) {
            callbacks.setReady(true);
            if (!callbacks.getClient().requiresSignIn()) {
                try {
                    callbacks.getClient().getRemoteService(null, callbacks.getClient().getScopesForConnectionlessNonSignIn());
                    return;
                } catch (SecurityException e) {
                    LogInstrumentation.e("GoogleApiManager", "Failed to get service from broker. ", e);
                    this.owner.getClient().disconnect("Failed to get service from broker.");
                    apiManager.q(new q4.b_2(10), null);
                    return;
                }
            }
            // Sign-in clients make the request only after an account accessor has arrived; see
            // sendServiceRequest.
            callbacks.resume();
            return;
        }
        apiManager.q(this.result, null);
    }
}
