/*
 * Implements the zaba callbacks for a ConnectionStateManager owner. c runs or fails API methods
 * against the matching client, a and b handle a disconnect that may wait on connection listeners,
 * and g resets the owner and reports a suspension. The connecting flag is shared by a, b,
 * cancelPending and g: a sets it when listeners must be notified, b and cancelPending clear it,
 * and g passes its value on to the owner's callbacks. Failures are turned into tasks posted back
 * through owner.postTask.
 */
package api.manager;

import android.os.Bundle;
import android.os.DeadObjectException;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zaba;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Set;

public final class ApiConnectionHandler implements zaba {
    public final ConnectionStateManager owner;
    public boolean connecting;

    public ApiConnectionHandler(ConnectionStateManager owner) {
        this.connecting = false;
        this.owner = owner;
    }

    /**
     * Returns true only when the disconnect can finish at once, after resetting the owner. With
     * one or more listeners it calls onDisconnect on each, marks connecting and returns false. A
     * call made while connecting is already set does nothing and returns false.
     */
    @Override
    public final boolean a() {
        if (!this.connecting) {
            Set listeners = this.owner.client.connectionListeners;
            if (listeners == null || listeners.isEmpty()) {
                this.owner.resetState(null);
                return true;
            }
            // Wait for the registered listeners before finishing the disconnect.
            this.connecting = true;
            for (ClientConnectionListener listener : (Set<ClientConnectionListener>) listeners) {
                listener.onDisconnect();
            }
        }

        return false;
    }

    @Override
    public final void b() {
        // Guarded by connecting, so repeated calls post ClearSignInTask only once until a sets the
        // flag again.
        if (this.connecting) {
            this.connecting = false;
            this.owner.postTask(new ClearSignInTask(this, this));
        }

    }

    public final ConnectionStateManager getOwner() {
        return this.owner;
    }

    @Override
    public final com.google.android.gms.common.api.internal.a_2 c(com.google.android.gms.common.api.internal.a_2 apiMethod) {
        try {
            // The method is tracked before it runs, so it stays tracked even when it is failed
            // below or the remote dies.
            this.owner.client.pendingResultTracker.track(apiMethod);
            Api.AnyClientKey clientKey = apiMethod.q();
            Api.Client client = this.owner.client.clients.get(clientKey);
            // Throws when the method's client key was never registered in the client map.
            Preconditions.checkNotNull(client, "Appropriate Api was not requested.");
            // A client that is not connected and has a recorded failure for this key gets an
            // API_NOT_CONNECTED status instead of being run.
            if (!client.isConnected() && this.owner.connectionFailures.containsKey(apiMethod.q())) {
                apiMethod.u(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            } else {
                apiMethod.s(client);
            }
        } catch (DeadObjectException e) {
            // A dead remote object is handled by posting a ConnectionSuspendTask, which calls
            // g(1); the method is still returned to the caller.
            this.owner.postTask(new ConnectionSuspendTask(this, this));
        }

        return apiMethod;
    }

    @Override
    public final void d(@Nullable Bundle bundle) {
    }

    @Override
    public final void e(ConnectionResult result, Api api, boolean flag) {
    }

    @Override
    public final void f() {
    }

    @Override
    public final void g(int cause) {
        this.owner.resetState(null);
        // connecting is read after resetState and passed as the second argument, so the callbacks
        // learn whether a listener-driven disconnect was in progress.
        this.owner.connectionCallbacks.c(cause, this.connecting);
    }

    public final void cancelPending() {
        // Acts only while connecting. The flag is cleared first so the following a() call
        // re-checks the listeners: with none it resets the owner, otherwise it sets connecting
        // again and notifies them.
        if (this.connecting) {
            this.connecting = false;
            this.owner.client.pendingResultTracker.releaseCompleted();
            this.a();
        }

    }
}
