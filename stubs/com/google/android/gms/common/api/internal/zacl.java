// Stand-in for play-services-base's connection progress callbacks as the project's R8-renamed copy declares them (the
// served zacl is another, package-private class).
package com.google.android.gms.common.api.internal;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface zacl {
    /** The connection failed. */
    void a(ConnectionResult result);

    /** The connection was suspended. */
    void c(int cause);

    /** Sign-in gave an account accessor and scopes. */
    void d(@Nullable IAccountAccessor accessor, @Nullable Set scopes);
}
