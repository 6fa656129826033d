// Stand-in for play-services-base's BaseImplementation.ApiMethodImpl under its R8 names in the project's copy: an api
// call for the client of one key (q), run on that client (s) or failed with a status (u).
package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class a_2<R extends Result, A extends Api.AnyClient> extends BasePendingResult<R> {
    private final Api.AnyClientKey<A> clientKey;

    protected a_2(Api.AnyClientKey<A> clientKey) {
        this.clientKey = clientKey;
    }

    protected abstract void doExecute(A client) throws RemoteException;

    public final Api.AnyClientKey<A> q() {
        return this.clientKey;
    }

    /** Runs the call; a remote failure fails it, and a dead binder also goes to the caller. */
    public final void s(A client) throws DeadObjectException {
        try {
            doExecute(client);
        } catch (DeadObjectException e) {
            u(new Status(8, e.getLocalizedMessage()));
            throw e;
        } catch (RemoteException e) {
            u(new Status(8, e.getLocalizedMessage()));
        }
    }

    public final void u(Status status) {
        if (status.isSuccess()) {
            throw new IllegalArgumentException("Failed result must not be success");
        }
        setResult(createFailedResult(status));
    }
}
