/*
 * Connectionless client that forwards API method writes and looper requests to the wrapped e_2
 * client. The lifecycle methods inherited from ConnectionlessGoogleApiClient still throw
 * UnsupportedOperationException.
 */
package api.manager;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

public final class ConnectionlessClientAdapter extends ConnectionlessGoogleApiClient {
    public final com.google.android.gms.common.api.e_2 client;

    public ConnectionlessClientAdapter(com.google.android.gms.common.api.e_2 client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final <A extends Api.AnyClient, T extends com.google.android.gms.common.api.internal.a_2<? extends Result, A>> T e(@NonNull T apiMethod) {
        // The method is passed to doWrite, and doWrite's return value is returned as is.
        return this.client.doWrite(apiMethod);
    }

    @Override
    public final Looper f() {
        return this.client.getLooper();
    }

    /**
     * Listener registration is accepted and has no effect.
     */
    @Override
    public final void j(ClientConnectionListener listener) {
    }
}
