/*
 * Base for calls whose subclass work in doExecute settles a TaskCompletionSource. Remote failures
 * become an ApiException with a REMOTE_EXCEPTION status, and runtime errors are set on the task as
 * they are. All outcomes go through trySetException, so a task that is already settled keeps its
 * result.
 */
package api.manager;

import android.os.DeadObjectException;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskBasedApiCall extends FeatureAwareApiCall {
    public final TaskCompletionSource taskSource;

    public TaskBasedApiCall(int apiId, TaskCompletionSource taskSource) {
        super(apiId);
        this.taskSource = taskSource;
    }

    public abstract void doExecute(h_2 manager) throws RemoteException;

    @Override
    public final void execute(h_2 manager) throws DeadObjectException {
        try {
            this.doExecute(manager);
        } catch (DeadObjectException e) {
            this.setFailure(ApiCall.toStatus(e));
            throw e;
        } catch (RemoteException e) {
            this.setFailure(ApiCall.toStatus(e));
        } catch (RuntimeException e) {
            this.taskSource.trySetException(e);
        }
    }

    @Override
    public final void setException(@NonNull Exception e) {
        this.taskSource.trySetException(e);
    }

    @Override
    public final void setFailure(@NonNull Status status) {
        this.taskSource.trySetException(new ApiException(status));
    }
}
