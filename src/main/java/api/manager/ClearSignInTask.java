/*
 * Task posted by ApiConnectionHandler.b. When executed, it calls a(null) on the
 * connectionCallbacks of the handler's owner.
 */
package api.manager;

import com.google.android.gms.common.api.internal.zaba;

import java.util.Objects;

public final class ClearSignInTask extends ApiConnectionSuspendBase {
    public final ApiConnectionHandler handler;

    public ClearSignInTask(ApiConnectionHandler handler, zaba state) {
        super(state);
        // Callers in this package pass the same handler for both arguments; a null handler is
        // rejected.
        Objects.requireNonNull(handler);
        this.handler = handler;
    }

    @Override
    public final void execute() {
        this.handler.getOwner().connectionCallbacks.a(null);
    }
}
