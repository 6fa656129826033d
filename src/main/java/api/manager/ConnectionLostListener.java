/*
 * Holds a non-null back-reference to the PendingResultTracker that creates it and passes it to
 * each tracked result.
 */
package api.manager;

import java.util.Objects;

public final class ConnectionLostListener {
    public final PendingResultTracker listener;

    public ConnectionLostListener(PendingResultTracker tracker) {
        Objects.requireNonNull(tracker);
        this.listener = tracker;
    }
}
