/*
 * Holds a package name and two flags, and turns them into a ServiceRequest that carries the given
 * Context wrapped as an IBinder.
 */
package app.bytes;

import android.content.Context;
import android.os.IBinder;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class ClientConfig {

    public final String packageName;

    public final boolean allowTestKeys;

    public final boolean forceCheck;

    // Only the first, second and fifth arguments are kept.
    public ClientConfig(String packageName, boolean allowTestKeys, boolean firstUnused, boolean secondUnused, boolean forceCheck, boolean thirdUnused, byte[] marker) {
        this.packageName = packageName;
        this.allowTestKeys = allowTestKeys;
        this.forceCheck = forceCheck;
    }

    public final boolean isForceCheck() {
        return this.forceCheck;
    }

    public final ServiceRequest toRequest(Context context) {
        // Only packageName and allowTestKeys are passed on; forceCheck stays local behind
        // isForceCheck, and the other request arguments are constants.
        return new ServiceRequest(this.packageName, this.allowTestKeys, false, (IBinder) ObjectWrapper.wrap(context), false, true, false);
    }
}
