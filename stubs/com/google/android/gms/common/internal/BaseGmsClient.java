// Stand-in for play-services-basement's BaseGmsClient callbacks as the project's R8-renamed copy declares them (the
// served interfaces have other member names and take the served ConnectionResult).
package com.google.android.gms.common.internal;

import androidx.annotation.NonNull;

public abstract class BaseGmsClient {
    private BaseGmsClient() {
    }

    public interface ConnectionProgressReportCallbacks {
        /** Reports whether the service binding succeeded. */
        void b(@NonNull q4.b_2 result);
    }

    public interface SignOutCallbacks {
        /** Reports that sign-out finished. */
        void a();
    }
}
