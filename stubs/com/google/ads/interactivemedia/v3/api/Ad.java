// Stand-in for the IMA SDK (not served; an ad service): one linear ad as read from the ad tag or stream
// response. Times are in seconds.
package com.google.ads.interactivemedia.v3.api;

/**
 * In the IMA SDK, Ad is an interface that the SDK implements for each ad it loads; here it is a
 * final class that callers build through its constructor.
 */
public final class Ad {
    private final String adId;
    private final String adSystem;
    private final String creativeId;
    private final String creativeAdId;
    private final String title;
    private final String description;
    private final String advertiserName;
    private final String surveyUrl;
    private final double duration;
    private final double skipTimeOffset;
    private final AdPodInfo adPodInfo;

    /** A skip time offset below 0 marks an ad that can't be skipped. */
    public Ad(String adId, String adSystem, String creativeId, String creativeAdId, String title, String description,
              String advertiserName, String surveyUrl, double duration, double skipTimeOffset, AdPodInfo adPodInfo) {
        this.adId = adId;
        this.adSystem = adSystem;
        this.creativeId = creativeId;
        this.creativeAdId = creativeAdId;
        this.title = title;
        this.description = description;
        this.advertiserName = advertiserName;
        this.surveyUrl = surveyUrl;
        this.duration = duration;
        this.skipTimeOffset = skipTimeOffset;
        this.adPodInfo = adPodInfo;
    }

    public String getAdId() { return adId; }

    public String getAdSystem() { return adSystem; }

    public String getCreativeId() { return creativeId; }

    public String getCreativeAdId() { return creativeAdId; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getAdvertiserName() { return advertiserName; }

    public String getSurveyUrl() { return surveyUrl; }

    public double getDuration() { return duration; }

    public boolean isSkippable() { return skipTimeOffset >= 0; }

    public double getSkipTimeOffset() { return skipTimeOffset; }

    public AdPodInfo getAdPodInfo() { return adPodInfo; }

    @Override
    public String toString() {
        return "Ad[id=" + adId + ", title=" + title + ", duration=" + duration + "s, position="
                + adPodInfo.getAdPosition() + "/" + adPodInfo.getTotalAds() + "]";
    }
}
