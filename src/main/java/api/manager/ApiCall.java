/*
 * Base for a queued API call that carries an integer id and is run, completed and failed through
 * four abstract hooks. The static toStatus helper turns a remote failure into a Status that
 * subclasses can pass to setFailure.
 */
package api.manager;

import android.os.DeadObjectException;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.h_2;

public abstract class ApiCall {
    public final int apiId;

    public ApiCall(int apiId) {
        this.apiId = apiId;
    }

    /**
     * Builds "SimpleName: message" under the REMOTE_EXCEPTION code. A null localized message is
     * appended by StringBuilder as the text "null".
     */
    public static Status toStatus(RemoteException e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        StringBuilder builder = new StringBuilder();
        builder.append(simpleName);
        builder.append(": ");
        builder.append(localizedMessage);
        String message = builder.toString();
        return new Status(CommonStatusCodes.REMOTE_EXCEPTION, message);
    }

    public abstract void complete(@NonNull PendingCallTracker tracker, boolean flag);

    public abstract void execute(h_2 manager) throws DeadObjectException;

    public abstract void setException(@NonNull Exception e);

    public abstract void setFailure(@NonNull Status status);
}
