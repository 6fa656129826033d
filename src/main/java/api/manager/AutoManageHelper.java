package api.manager;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

/**
 * Keeps the failure of an auto-managed client until it is resolved.
 */
public final class AutoManageHelper {
    @Nullable
    public ConnectionResult failedResult;
    public int failedClientId = -1;

    public final void beginFailureResolution(ConnectionResult result, int clientId) {
        this.failedResult = result;
        this.failedClientId = clientId;
    }
}
