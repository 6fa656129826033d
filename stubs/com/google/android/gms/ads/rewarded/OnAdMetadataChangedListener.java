// Stand-in for the Mobile Ads SDK's OnAdMetadataChangedListener (not served).
package com.google.android.gms.ads.rewarded;

public interface OnAdMetadataChangedListener {
    void onAdMetadataChanged();
}
