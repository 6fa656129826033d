/*
 * Carries the outcome of a certificate check as a valid flag, a status code, an optional message
 * and an optional cause. Static factories build valid or invalid results, and log writes invalid
 * ones to the debug log, reading the text through the overridable getMessage.
 */
package app.bytes;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import javax.annotation.Nullable;

@ShowFirstParty
@Instrumented
public class CertificateCheckResult {

    /**
     * Shared valid instance with status code 3, returned by the deprecated no-argument
     * validResult.
     */
    public static final CertificateCheckResult VALID = new CertificateCheckResult(true, 3, 1, null, null, -1L);

    public final int statusCode;

    @Nullable
    public final String message;

    @Nullable
    public final Throwable cause;

    public final boolean valid;

    /**
     * Only valid, statusCode, message and cause are stored; reason and timestamp are accepted but
     * dropped, so results that differ only in those cannot be told apart.
     */
    public CertificateCheckResult(boolean valid, int statusCode, int reason, @Nullable String message, @Nullable Throwable cause, long timestamp) {
        this.valid = valid;
        this.statusCode = statusCode;
        this.message = message;
        this.cause = cause;
    }

    @VisibleForTesting
    public static CertificateCheckResult validResult(int statusCode, long timestamp) {
        return new CertificateCheckResult(true, statusCode, 1, null, null, timestamp);
    }

    @Deprecated
    public static CertificateCheckResult validResult() {
        return VALID;
    }

    public static CertificateCheckResult invalidResult(int statusCode, int reason, @NonNull String message, @Nullable Throwable cause) {
        return new CertificateCheckResult(false, statusCode, reason, message, cause, -1L);
    }

    /**
     * Both message-only overloads use status code 1 and reason 5, the same values the
     * seven-argument constructor forces.
     */
    public static CertificateCheckResult invalidResult(@NonNull String message) {
        return new CertificateCheckResult(false, 1, 5, message, null, -1L);
    }

    public static CertificateCheckResult invalidResult(@NonNull String message, @NonNull Throwable cause) {
        return new CertificateCheckResult(false, 1, 5, message, cause, -1L);
    }

    @Nullable
    public String getMessage() {
        return this.message;
    }

    public final void log() {
        // Only invalid results are logged, and only when DEBUG is enabled for this tag.
        if (this.valid || !Log.isLoggable("GoogleCertificatesRslt", Log.DEBUG)) {
            return;
        }
        // getMessage is called instead of reading the field so a subclass such as CallableStatus
        // computes its text only when it is actually logged.
        if (this.cause != null) {
            LogInstrumentation.d("GoogleCertificatesRslt", getMessage(), this.cause);
        } else {
            LogInstrumentation.d("GoogleCertificatesRslt", getMessage());
        }
    }

    // Ignores its arguments and always builds a plain invalid result.
    public CertificateCheckResult(boolean valid, int statusCode, int reason, String message, Throwable cause, long timestamp, byte[] marker) {
        this(false, 1, 5, null, null, -1L);
    }
}
