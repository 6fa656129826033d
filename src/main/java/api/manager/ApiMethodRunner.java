/*
 * Wraps an a_2 API method as an ApiCall. execute hands the method the value of manager.t(), and
 * any RuntimeException raised there becomes a DEVELOPER_ERROR Status passed to the method's u. An
 * IllegalStateException thrown while reporting a failure through u is logged as a warning rather
 * than propagated. Completion is delegated to the tracker.
 */
package api.manager;

import android.os.DeadObjectException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.common.internal.Preconditions;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public final class ApiMethodRunner extends ApiCall {
    public final com.google.android.gms.common.api.internal.a_2 apiCall;

    public ApiMethodRunner(int apiId, com.google.android.gms.common.api.internal.a_2 apiCall) {
        super(apiId);
        // Rejects a null method at construction, throwing with the given message.
        this.apiCall = Preconditions.checkNotNull(apiCall, "Null methods are not runnable.");
    }

    @Override
    public final void complete(@NonNull PendingCallTracker tracker, boolean flag) {
        tracker.trackApiMethod(this.apiCall, flag);
    }

    @Override
    public final void execute(h_2 manager) throws DeadObjectException {
        try {
            // Only RuntimeException is caught, so a DeadObjectException reaches the caller as
            // declared.
            this.apiCall.s(manager.t());
        } catch (RuntimeException e) {
            this.setException(e);
        }
    }

    @Override
    public final void setException(@NonNull Exception e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        // String.valueOf turns a null message into "null", so the length is always available. For
        // IllegalStateException("boom") the capacity is 21 + 2 + 4 = 27, giving
        // "IllegalStateException: boom".
        String messageText = String.valueOf(localizedMessage);
        int capacity = simpleName.length() + 2 + messageText.length();
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(simpleName);
        builder.append(": ");
        builder.append(messageText);
        String message = builder.toString();
        Status status = new Status(CommonStatusCodes.DEVELOPER_ERROR, message);

        try {
            this.apiCall.u(status);
        } catch (IllegalStateException reportFailure) {
            LogInstrumentation.w("ApiCallRunner", "Exception reporting failure", reportFailure);
        }

    }

    @Override
    public final void setFailure(@NonNull Status status) {
        try {
            // Same handling as setException, except the given status is passed through unchanged.
            this.apiCall.u(status);
        } catch (IllegalStateException e) {
            LogInstrumentation.w("ApiCallRunner", "Exception reporting failure", e);
        }

    }
}
