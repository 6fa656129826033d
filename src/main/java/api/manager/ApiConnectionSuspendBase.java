package api.manager;

import com.google.android.gms.common.api.internal.zaba;

/**
 * A task posted by a connection state. It runs only while the manager is still in that state.
 */
public abstract class ApiConnectionSuspendBase {
    public final zaba state;

    public ApiConnectionSuspendBase(zaba state) {
        this.state = state;
    }

    public abstract void execute();

    public final void run(ConnectionStateManager manager) {
        manager.lock.lock();
        try {
            if (manager.state == this.state) {
                this.execute();
            }
        } finally {
            manager.lock.unlock();
        }
    }
}
