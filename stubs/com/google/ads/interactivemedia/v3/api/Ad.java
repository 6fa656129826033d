// Stand-in for the IMA SDK (not served; an ad service is not rebuilt): only the members the project calls.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();
    AdPodInfo getAdPodInfo();
    double getDuration();
    boolean isSkippable();
    double getSkipTimeOffset();
    String getAdSystem();
    String getTitle();
    String getCreativeAdId();
    String getCreativeId();
    String getDescription();
    String getAdvertiserName();
    String getSurveyUrl();
}
