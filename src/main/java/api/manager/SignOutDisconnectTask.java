/*
 * Runnable that disconnects the object returned by the callback client's O(), giving a reason
 * built from that object's class name. For a class x.Foo the reason is "x.Foo disconnecting
 * because it was signed out."
 */
package api.manager;

import java.util.Objects;

public final class SignOutDisconnectTask implements Runnable {
    public final SignOutCallback callback;

    public SignOutDisconnectTask(SignOutCallback callback) {
        Objects.requireNonNull(callback);
        this.callback = callback;
    }

    @Override
    public final void run() {
        String clientName = this.callback.client.O().getClass().getName();
        this.callback.client.O().disconnect(String.valueOf(clientName).concat(" disconnecting because it was signed out."));
    }
}
