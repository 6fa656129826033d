package api.manager;

import com.google.android.gms.common.api.internal.zaba;

import java.util.Objects;

/**
 * When run, passes the stored connection result to the owner's target through x.
 */
public final class ConnectionFailedTask extends ApiConnectionSuspendBase {
    public final q4.b_2 result;
    public final ConnectionResultCallbacks owner;

    public ConnectionFailedTask(ConnectionResultCallbacks owner, zaba state, q4.b_2 result) {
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
