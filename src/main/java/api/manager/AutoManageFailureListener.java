/*
 * Connection-failure listener bound to one client id. On each failure it logs the result at debug
 * level, then hands the result and its own clientId to the owning AutoManageHelper's
 * beginFailureResolution. The client and the optional listener are only stored.
 */
package api.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Objects;

@Instrumented
public final class AutoManageFailureListener implements GoogleApiClient.OnConnectionFailedListener {
    public final GoogleApiClient client;
    public final int clientId;
    @Nullable
    public final GoogleApiClient.OnConnectionFailedListener listener;
    public final AutoManageHelper owner;

    public AutoManageFailureListener(AutoManageHelper owner, int clientId, GoogleApiClient client, GoogleApiClient.OnConnectionFailedListener listener) {
        // A null owner fails fast with NullPointerException. The client and listener are not
        // checked, and the listener may be null.
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.clientId = clientId;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult result) {
        StringBuilder message = new StringBuilder("beginFailureResolution for ");
        message.append(String.valueOf(result));
        LogInstrumentation.d("AutoManageHelper", message.toString());
        // The clientId fixed at construction tells the owner which managed client the failure
        // belongs to.
        int clientId = this.clientId;
        this.owner.beginFailureResolution(result, clientId);
    }
}
