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
public class Status2 {

    /**
     * Shared valid result with statusCode 3 and reason 1. Treat it as immutable.
     */
    public static final Status2 VALID = new Status2(true, 3, 1, null, null, -1L);

    public final int statusCode;

    @Nullable
    public final String message;

    @Nullable
    public final Throwable cause;

    public final boolean valid;

    /**
     * reason and timestamp are accepted but never stored.
     */
    public Status2(boolean valid, int statusCode, int reason, @Nullable String message, @Nullable Throwable cause, long timestamp) {
        this.valid = valid;
        this.statusCode = statusCode;
        this.message = message;
        this.cause = cause;
    }

    @VisibleForTesting
    public static Status2 validResult(int statusCode, long timestamp) {
        return new Status2(true, statusCode, 1, null, null, timestamp);
    }

    @Deprecated
    public static Status2 validResult() {
        return VALID;
    }

    public static Status2 invalidResult(int statusCode, int reason, @NonNull String message, @Nullable Throwable cause) {
        return new Status2(false, statusCode, reason, message, cause, -1L);
    }

    /**
     * Defaults to statusCode 1, reason 5, and no cause.
     */
    public static Status2 invalidResult(@NonNull String message) {
        return new Status2(false, 1, 5, message, null, -1L);
    }

    public static Status2 invalidResult(@NonNull String message, @NonNull Throwable cause) {
        return new Status2(false, 1, 5, message, cause, -1L);
    }

    @Nullable
    public String getMessage() {
        return this.message;
    }

    public final void log() {
        // Only invalid results are logged, and only when DEBUG (3) is enabled for this tag.
        if (this.valid || !Log.isLoggable("GoogleCertificatesRslt", 3)) {
            return;
        }
        Throwable th = this.cause;
        if (th != null) {
            // getMessage() may be overridden to build text lazily, so the cost is paid only when
            // logging actually happens.
            LogInstrumentation.d("GoogleCertificatesRslt", getMessage(), th);
        } else {
            LogInstrumentation.d("GoogleCertificatesRslt", getMessage());
        }
    }

    // Ignores its arguments and always builds a plain invalid result.
    public Status2(boolean valid, int statusCode, int reason, String message, Throwable cause, long timestamp, byte[] marker) {
        this(false, 1, 5, null, null, -1L);
    }
}
