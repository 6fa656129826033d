package ads.binder;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.internal.ads.fd0;

/**
 * Holds the crash reporter and the in-app overlay creator used by the client API requests.
 */
public final class ClientApiBroker {
    /** Makes the ad overlay of an activity. */
    public interface OverlayCreator {
        Object a(Activity activity) throws RemoteException;
    }

    public final OverlayCreator overlayCreator;
    public fd0 reporter;

    public ClientApiBroker(OverlayCreator overlayCreator, fd0 reporter) {
        this.overlayCreator = overlayCreator;
        this.reporter = reporter;
    }

    /** Logs that a client API object could not be made. */
    public static void reportUnavailable(Context context, String feature) {
        n_2.c(feature + " is not available.");
    }

    public final void setReporter(fd0 reporter) {
        this.reporter = reporter;
    }

    public final fd0 getReporter() {
        return this.reporter;
    }

    public final OverlayCreator getOverlayCreator() {
        return this.overlayCreator;
    }
}
