package api.manager;

import androidx.annotation.Nullable;

import app.bytes.SettingsEntry;

import com.google.android.gms.common.api.internal.h_2;

/**
 * An api call that names the features it needs.
 */
public abstract class FeatureAwareApiCall extends ApiCall {
    public FeatureAwareApiCall(int apiId) {
        super(apiId);
    }

    public abstract boolean canAutoResolveMissingFeatures(h_2 manager);

    @Nullable
    public abstract SettingsEntry[] getRequiredFeatures(h_2 manager);
}
