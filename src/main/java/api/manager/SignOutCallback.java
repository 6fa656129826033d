/*
 * Sign-out callback that, when invoked, posts a SignOutDisconnectTask through client.m.f() instead
 * of disconnecting inline. The client must be non-null.
 */
package api.manager;

import com.google.android.gms.common.internal.BaseGmsClient;

import java.util.Objects;

public final class SignOutCallback implements BaseGmsClient.SignOutCallbacks {
    public final com.google.android.gms.common.api.internal.h_2 client;

    public SignOutCallback(com.google.android.gms.common.api.internal.h_2 client) {
        Objects.requireNonNull(client);
        this.client = client;
    }

    @Override
    public final void a() {
        this.client.m.f().post(new SignOutDisconnectTask(this));
    }
}
