/*
 * Runnable that, when run, calls a on the owner ConnectingState's callback with the owner's
 * callback argument. Both are read at run time, not at construction.
 */
package api.manager;

import java.util.Objects;

public final class DispatchRunnable implements Runnable {
    public final ConnectingState owner;

    public DispatchRunnable(ConnectingState owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.getCallback().a(this.owner.getCallbackArgument());
    }
}
