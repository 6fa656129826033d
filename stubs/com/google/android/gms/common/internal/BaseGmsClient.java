// Stand-in for play-services-basement's BaseGmsClient callbacks as the project's R8-renamed copy declares them (the
// served interfaces have other member names).
package com.google.android.gms.common.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

public abstract class BaseGmsClient {
    private BaseGmsClient() {
    }

    public interface ConnectionProgressReportCallbacks {
        /** Reports whether the service binding succeeded. */
        void b(@NonNull ConnectionResult result);
    }

    public interface SignOutCallbacks {
        /** Reports that sign-out finished. */
        void a();
    }
}
