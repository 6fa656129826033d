/*
 * Handles messages on the current thread's looper, or on the main looper when the thread has none.
 * A message whose what is 1 asks ApiAvailability for the status and shows a notification if it is
 * resolvable; any other value only logs a warning.
 */
package app.bytes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Objects;

@SuppressLint({"HandlerLeak"})
@Instrumented
public final class ErrorHandler extends handler.LooperHandler {

    public final ApiAvailability availability;
    public final Context appContext;

    public ErrorHandler(ApiAvailability apiAvailability, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        Objects.requireNonNull(apiAvailability);
        this.availability = apiAvailability;
        // The application context is kept instead of the given one, so queued messages never
        // retain a shorter-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            // Capacity is the digit count of what plus the 39-character prefix, so what 12
            // reserves 41 characters.
            LogInstrumentation.w("GoogleApiAvailability", new StringBuilder(String.valueOf(what).length() + 39).append("Don't know how to handle this message: ").append(what).toString());
        } else {
            int status = this.availability.getStatus(this.appContext);
            if (this.availability.isResolvable(status)) {
                this.availability.showNotification(this.appContext, status);
            }
        }
    }
}
