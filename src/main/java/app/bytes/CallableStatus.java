/*
 * An invalid certificate result whose message is computed on demand: getMessage runs the stored
 * Callable on every call and wraps any failure in a RuntimeException.
 */
package app.bytes;

import java.util.concurrent.Callable;

public final class CallableStatus extends CertificateCheckResult {

    public final Callable callable;

    public CallableStatus(Callable callable, byte[] marker) {
        super(false, 1, 5, null, null, -1L, null);
        this.callable = callable;
    }

    @Override // app.bytes.CertificateCheckResult
    public final String getMessage() {
        try {
            return (String) this.callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
