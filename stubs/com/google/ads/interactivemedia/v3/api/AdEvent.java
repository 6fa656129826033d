// Stand-in for the IMA SDK (not served; an ad service is not rebuilt): only the members the project calls.
package com.google.ads.interactivemedia.v3.api;

import androidx.annotation.Nullable;
import java.util.Map;

public interface AdEvent {
    AdEventType getType();

    Ad getAd();

    @Nullable
    Map<String, String> getAdData();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    enum AdEventType {
        ALL_ADS_COMPLETED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, AD_BREAK_STARTED, AD_BREAK_ENDED,
        AD_BREAK_READY, AD_BREAK_FETCH_ERROR, AD_PERIOD_STARTED, AD_PERIOD_ENDED, CUEPOINTS_CHANGED, LOADED,
        STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, PAUSED, RESUMED, SKIPPED,
        SKIPPABLE_STATE_CHANGED, TAPPED, CLICKED, ICON_TAPPED, ICON_FALLBACK_IMAGE_CLOSED, AD_BUFFERING, LOG
    }
}
