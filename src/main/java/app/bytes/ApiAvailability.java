/*
 * Forwards each call to the GoogleApiAvailability instance. getStatus returns a status code,
 * isResolvable tells whether the user can fix that status, and showNotification posts the error
 * notification for it.
 */
package app.bytes;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Play services availability, from the served GoogleApiAvailability.
 */
public final class ApiAvailability {
    public final int getStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public final boolean isResolvable(int status) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(status);
    }

    public final void showNotification(Context context, int status) {
        GoogleApiAvailability.getInstance().showErrorNotification(context, status);
    }
}
