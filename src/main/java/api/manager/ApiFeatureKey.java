/*
 * Value key pairing an ApiClientKey with a SettingsEntry feature. Equality, hashing and toString
 * all use both fields, so the key behaves consistently in hashed collections.
 */
package api.manager;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;

import app.bytes.SettingsEntry;

public final class ApiFeatureKey {
    public final SettingsEntry feature;
    public final ApiClientKey key;

    /**
     * Only the key and feature are kept; the byte array argument is not stored.
     */
    public ApiFeatureKey(ApiClientKey key, SettingsEntry feature, byte[] unused) {
        this.key = key;
        this.feature = feature;
    }

    public final ApiClientKey getKey() {
        return this.key;
    }

    public final SettingsEntry getFeature() {
        return this.feature;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (other instanceof ApiFeatureKey) {
            ApiFeatureKey otherKey = (ApiFeatureKey) other;
            // Both fields are compared with null-tolerant equality, so two keys with null features
            // are equal when their client keys match.
            if (Objects.equal(this.key, otherKey.key)
                    && Objects.equal(this.feature, otherKey.feature)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hashCode(this.key, this.feature);
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("key", this.key).add("feature", this.feature).toString();
    }
}
