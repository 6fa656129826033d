// Stand-in for play-services-base's per-api connection of GoogleApiManager under its R8 names in the project's copy:
// its client (t, O), its manager (m), and the failures and suspensions reported to it.
package com.google.android.gms.common.api.internal;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

public class h_2 {
    public final b_2 m;
    private final Api.Client client;
    private final boolean failOnSuspend;
    @Nullable
    public ConnectionResult lastFailure;
    @Nullable
    public Exception lastFailureException;
    public int suspendedCause = -1;

    public h_2(b_2 manager, Api.Client client, boolean failOnSuspend) {
        this.m = manager;
        this.client = client;
        this.failOnSuspend = failOnSuspend;
    }

    public final Api.Client t() {
        return this.client;
    }

    public final Api.Client O() {
        return this.client;
    }

    /** Whether a suspension counts as a failure. */
    public final boolean b() {
        return this.failOnSuspend;
    }

    public final void p(ConnectionResult result) {
        q(result, null);
    }

    public final void q(ConnectionResult result, @Nullable Exception exception) {
        this.lastFailure = result;
        this.lastFailureException = exception;
    }

    public final void onConnectionSuspended(int cause) {
        this.suspendedCause = cause;
    }
}
