/*
 * Base for requests that run on an Api.Client and report through a TaskCompletionSource given to
 * doExecute. The feature list and the auto-resolve flag are fixed at construction and only read
 * afterwards.
 */
package api.manager;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import app.bytes.SettingsEntry;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A request that completes a task source on a client, with the features it needs.
 */
public abstract class TaskApiRequest {
    /**
     * Stored as given, so a null array stays null and is returned as null.
     */
    @Nullable
    private final SettingsEntry[] features;
    private final boolean autoResolveMissingFeatures;

    protected TaskApiRequest(@Nullable SettingsEntry[] features, boolean autoResolveMissingFeatures) {
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    public abstract void doExecute(Api.Client client, TaskCompletionSource taskSource) throws RemoteException;

    public final boolean shouldAutoResolveMissingFeatures() {
        return this.autoResolveMissingFeatures;
    }

    @Nullable
    public final SettingsEntry[] getFeatures() {
        return this.features;
    }
}
