// Stand-in for play-services-base's GoogleApiClient connection state as the project's R8-renamed copy declares it (the
// served zaba is another, package-private class).
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

public interface zaba {
    /** Disconnects; true when done now. */
    boolean a();

    /** Connects. */
    void b();

    /** Executes an api method in this state. */
    a_2 c(a_2 apiMethod);

    /** The connection succeeded. */
    void d(@Nullable Bundle connectionHint);

    /** One api's connection failed. */
    void e(ConnectionResult result, Api api, boolean autoManage);

    /** The state is entered. */
    void f();

    /** The connection was suspended. */
    void g(int cause);
}
