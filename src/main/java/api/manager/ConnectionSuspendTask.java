/*
 * Task posted by ApiConnectionHandler.c after a DeadObjectException. When executed, it calls the
 * handler's g with cause 1, which resets the owner and reports the suspension.
 */
package api.manager;

import com.google.android.gms.common.api.internal.zaba;

import java.util.Objects;

public final class ConnectionSuspendTask extends ApiConnectionSuspendBase {
    public final ApiConnectionHandler handler;

    public ConnectionSuspendTask(ApiConnectionHandler handler, zaba state) {
        super(state);
        Objects.requireNonNull(handler);
        this.handler = handler;
    }

    @Override
    public final void execute() {
        this.handler.g(1);
    }
}
