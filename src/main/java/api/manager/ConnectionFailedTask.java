/*
 * Task that, when executed, hands its stored ConnectionResult to the owner's target through x. The
 * owner must be non-null, while the result is stored without a check.
 */
package api.manager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zaba;

import java.util.Objects;

public final class ConnectionFailedTask extends ApiConnectionSuspendBase {
    public final ConnectionResult result;
    public final ConnectionResultCallbacks owner;

    public ConnectionFailedTask(ConnectionResultCallbacks owner, zaba state, ConnectionResult result) {
        super(state);
        this.result = result;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public final void execute() {
        this.owner.target.x(this.result);
    }
}
