// Stand-in for the IMA SDK (not served; an ad service): an ad event, with the ad it concerns (if any)
// and extra data for LOG events.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public final class AdEvent {

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    public enum AdEventType {
        LOADED, CUEPOINTS_CHANGED, AD_PERIOD_STARTED, AD_PERIOD_ENDED, AD_BREAK_FETCH_ERROR, AD_BREAK_READY,
        AD_BREAK_STARTED, AD_BREAK_ENDED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, AD_BUFFERING, STARTED,
        COMPLETED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, PAUSED, RESUMED, SKIPPED, SKIPPABLE_STATE_CHANGED, CLICKED,
        TAPPED, ICON_TAPPED, ICON_FALLBACK_IMAGE_CLOSED, ALL_ADS_COMPLETED, LOG, AD_PROGRESS
    }

    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    public AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        this.adData = adData;
    }

    public AdEventType getType() { return type; }

    public Ad getAd() { return ad; }

    public Map<String, String> getAdData() { return adData; }

    @Override
    public String toString() {
        return "AdEvent[" + type + (ad != null ? ", " + ad : "") + "]";
    }
}
