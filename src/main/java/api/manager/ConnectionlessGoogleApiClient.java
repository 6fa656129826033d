/*
 * GoogleApiClient base for clients without a connection lifecycle. connect, disconnect and each
 * other method overridden here throw UnsupportedOperationException with the same fixed message. A
 * caller that relies on connection state therefore fails at once.
 */
package api.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ConnectionlessGoogleApiClient extends GoogleApiClient {
    /**
     * The text carried by every UnsupportedOperationException this class throws.
     */
    public final String message;

    public ConnectionlessGoogleApiClient(String message) {
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

    @Override
    public final void connect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void d(String prefix, @Nullable FileDescriptor descriptor, PrintWriter writer, @Nullable String[] args) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void disconnect() {
        throw new UnsupportedOperationException(this.message);
    }

    /**
     * This method throws as well, so it never returns a boolean.
     */
    @Override
    public final boolean g() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void h(@NonNull GoogleApiClient.OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void i(@NonNull GoogleApiClient.OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(this.message);
    }
}
