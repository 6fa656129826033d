/*
 * Reports the outcome of binding one Api's service to a ConnectingState that is held only weakly,
 * so a collected state makes the report a no-op. The report must arrive on the client's looper
 * thread and is processed under the state's lock. While the state is at step 0, a failure is
 * recorded with this api and autoManage flag, and once all connections have reported,
 * continueConnecting is called.
 */
package api.manager;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;

public final class ServiceBindingReporter implements BaseGmsClient.ConnectionProgressReportCallbacks {
    public final WeakReference reference;
    public final Api api;
    public final boolean autoManage;

    public ServiceBindingReporter(ConnectingState state, Api api, boolean autoManage) {
        this.reference = new WeakReference<>(state);
        this.api = api;
        this.autoManage = autoManage;
    }

    @Override
    public final void b(@NonNull ConnectionResult result) {
        ConnectingState state = (ConnectingState) this.reference.get();
        if (state != null) {
            GoogleApiClient client = state.getStateManager().client;
            boolean onHandlerThread;
            // Compares the current thread's looper with the client's f(). A mismatch makes
            // checkState throw IllegalStateException before the lock is taken.
            if (Looper.myLooper() == client.f()) {
                onHandlerThread = true;
            } else {
                onHandlerThread = false;
            }

            Preconditions.checkState(onHandlerThread, "onReportServiceBinding must be called on the GoogleApiClient handler thread");
            state.getLock().lock();

            try {
                // Reports that arrive after the state has left step 0 are ignored, and the finally
                // block still releases the lock.
                if (state.isAtStep(0)) {
                    if (!result.isSuccess()) {
                        state.handleConnectionFailure(result, this.api, this.autoManage);
                    }

                    // Checked after successful reports as well as failed ones.
                    if (state.allConnectionsReported()) {
                        state.continueConnecting();
                    }
                }
            } finally {
                state.getLock().unlock();
            }
        }

    }

    public final boolean isAutoManage() {
        return this.autoManage;
    }
}
