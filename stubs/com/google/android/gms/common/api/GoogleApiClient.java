// Stand-in for play-services-base's GoogleApiClient as the project's R8-renamed copy declares it (the served class has
// other member names): the calls every client answers, execute (e), the looper (f) and connection listeners (j),
// which a client without them refuses.
package com.google.android.gms.common.api;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.manager.ClientConnectionListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.a_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class GoogleApiClient {
    public abstract void connect();

    public abstract void disconnect();

    /** Dumps the client's state. */
    public abstract void d(String prefix, @Nullable FileDescriptor descriptor, PrintWriter writer, @Nullable String[] args);

    /** Whether the client is connected. */
    public abstract boolean g();

    /** Registers a connection failure listener. */
    public abstract void h(@NonNull OnConnectionFailedListener listener);

    /** Unregisters a connection failure listener. */
    public abstract void i(@NonNull OnConnectionFailedListener listener);

    /** Executes an api method. */
    public <A extends Api.AnyClient, T extends a_2<? extends Result, A>> T e(@NonNull T apiMethod) {
        throw new UnsupportedOperationException();
    }

    public Looper f() {
        throw new UnsupportedOperationException();
    }

    /** Adds a listener that a disconnect waits for. */
    public void j(ClientConnectionListener listener) {
        throw new UnsupportedOperationException();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }
}
