/*
 * Immutable holder for one certificate check: the package to check, an IBinder and flags that
 * shape the check and its error message, all fixed at construction and read directly through
 * public final fields.
 */
package app.bytes;

import android.os.IBinder;

/**
 * A certificate check request, as ClientConfig.toRequest builds it.
 */
public final class ServiceRequest {
    public final String packageName;
    public final boolean allowTestKeys;
    public final boolean ignoreTestKeysOverride;
    public final IBinder context;
    public final boolean isChimeraPackage;
    public final boolean includeHashesInErrorMessage;
    public final boolean isGoogleOrPlatformSigned;

    /**
     * Stores each argument as given, with no null or consistency check, so a null packageName or
     * context reaches whatever reads the request.
     */
    public ServiceRequest(String packageName, boolean allowTestKeys, boolean ignoreTestKeysOverride, IBinder context, boolean isChimeraPackage, boolean includeHashesInErrorMessage, boolean isGoogleOrPlatformSigned) {
        this.packageName = packageName;
        this.allowTestKeys = allowTestKeys;
        this.ignoreTestKeysOverride = ignoreTestKeysOverride;
        this.context = context;
        this.isChimeraPackage = isChimeraPackage;
        this.includeHashesInErrorMessage = includeHashesInErrorMessage;
        this.isGoogleOrPlatformSigned = isGoogleOrPlatformSigned;
    }
}
