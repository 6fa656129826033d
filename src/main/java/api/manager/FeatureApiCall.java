/*
 * ApiCall that runs a TaskApiRequest against the h_2's t() and settles a TaskCompletionSource. The
 * request supplies the required features and the auto-resolve setting. Remote failures become
 * exceptions through the StatusExceptionMapper, and runtime errors are set directly. Every outcome
 * uses trySetException, so a source that is already complete keeps its result.
 */
package api.manager;

import android.os.DeadObjectException;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bytes.SettingsEntry;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FeatureApiCall extends FeatureAwareApiCall {
    public final TaskCompletionSource taskSource;
    public final TaskApiRequest feature;
    public final StatusExceptionMapper mapper;

    public FeatureApiCall(int apiId, TaskApiRequest feature, TaskCompletionSource taskSource, StatusExceptionMapper mapper) {
        super(apiId);
        this.taskSource = taskSource;
        this.feature = feature;
        this.mapper = mapper;
        // An id of 2 combined with auto-resolving missing features is rejected at construction.
        // Any other id, or a request that does not auto-resolve, is accepted.
        if (apiId == 2 && feature.shouldAutoResolveMissingFeatures()) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean canAutoResolveMissingFeatures(h_2 manager) {
        return this.feature.shouldAutoResolveMissingFeatures();
    }

    @Override
    public final void complete(@NonNull PendingCallTracker tracker, boolean flag) {
        tracker.trackTask(this.taskSource, flag);
    }

    @Override
    public final void execute(h_2 manager) throws DeadObjectException {
        try {
            this.feature.doExecute(manager.t(), this.taskSource);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            // Any other RemoteException becomes a REMOTE_EXCEPTION Status, which setFailure maps
            // to an exception through the mapper.
            this.setFailure(ApiCall.toStatus(e));
        } catch (RuntimeException e) {
            this.taskSource.trySetException(e);
        }
    }

    @Override
    @Nullable
    public final SettingsEntry[] getRequiredFeatures(h_2 manager) {
        return this.feature.getFeatures();
    }

    @Override
    public final void setException(@NonNull Exception e) {
        this.taskSource.trySetException(e);
    }

    @Override
    public final void setFailure(@NonNull Status status) {
        this.taskSource.trySetException(this.mapper.getException(status));
    }
}
