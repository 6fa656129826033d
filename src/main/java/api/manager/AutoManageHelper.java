package api.manager;

import androidx.annotation.Nullable;

/**
 * Keeps the failure of an auto-managed client until it is resolved.
 */
public final class AutoManageHelper {
    @Nullable
    public q4.b_2 failedResult;
    public int failedClientId = -1;

    public final void beginFailureResolution(q4.b_2 result, int clientId) {
        this.failedResult = result;
        this.failedClientId = clientId;
    }
}
