/*
 * Connection-progress callbacks for one Api.Client identified by key. Each lookup finds the key's
 * h_2 in manager.c() and does nothing if none is registered. b posts a ServiceConnectRunnable
 * instead of acting inline, and that runnable sets ready. d stores an account accessor and scopes,
 * and sendServiceRequest asks the client for its remote service only when both are present.
 * Whichever of these two steps happens second triggers the request.
 */
package api.manager;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zacl;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Objects;
import java.util.Set;

public final class ClientConnectionCallbacks implements BaseGmsClient.ConnectionProgressReportCallbacks, zacl {
    public final Api.Client client;
    public final com.google.android.gms.common.api.internal.b_2 manager;
    public final ApiClientKey key;
    @Nullable
    public IAccountAccessor accountAccessor;
    @Nullable
    public Set scopes;
    /**
     * Set to true by ServiceConnectRunnable after a successful connection; false until then.
     */
    public boolean ready;

    public ClientConnectionCallbacks(com.google.android.gms.common.api.internal.b_2 manager, Api.Client client, ApiClientKey key) {
        Objects.requireNonNull(manager);
        this.manager = manager;
        this.accountAccessor = null;
        this.scopes = null;
        this.ready = false;
        this.client = client;
        this.key = key;
    }

    @Override
    @WorkerThread
    public final void a(ConnectionResult result) {
        // Forwards the result to the key's h_2 through p, and only when one is registered.
        com.google.android.gms.common.api.internal.h_2 apiManager =
                this.manager.c().get(this.key);
        if (apiManager != null) {
            apiManager.p(result);
        }

    }

    @Override
    public final void b(@NonNull ConnectionResult result) {
        ServiceConnectRunnable runnable = new ServiceConnectRunnable(this, result);
        // The result is handled later by ServiceConnectRunnable, not within this call.
        this.manager.f().post(runnable);
    }

    @Override
    @WorkerThread
    public final void c(int cause) {
        com.google.android.gms.common.api.internal.h_2 apiManager =
                this.manager.c().get(this.key);
        if (apiManager != null) {
            // When b() is true, the suspension is reported as a SIGN_IN_FAILED result through p
            // instead of onConnectionSuspended(cause).
            if (apiManager.b()) {
                apiManager.p(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
            } else {
                apiManager.onConnectionSuspended(cause);
            }
        }

    }

    @Override
    @WorkerThread
    public final void d(@Nullable IAccountAccessor accessor, @Nullable Set requestedScopes) {
        // Both the accessor and the scopes must be non-null. If either is null, the response is
        // logged with Log.wtf and reported through a as SIGN_IN_REQUIRED.
        if (accessor != null && requestedScopes != null) {
            this.accountAccessor = accessor;
            this.scopes = requestedScopes;
            this.sendServiceRequest();
        } else {
            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
            this.a(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        }

    }

    public final void resume() {
        this.sendServiceRequest();
    }

    @WorkerThread
    public final void sendServiceRequest() {
        // Sends nothing unless ready is set and an accessor is stored; the stored scopes are
        // passed as they are.
        if (this.ready) {
            IAccountAccessor accessor = this.accountAccessor;
            if (accessor != null) {
                this.client.getRemoteService(accessor, this.scopes);
            }
        }

    }

    public final Api.Client getClient() {
        return this.client;
    }

    public final ApiClientKey getKey() {
        return this.key;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
