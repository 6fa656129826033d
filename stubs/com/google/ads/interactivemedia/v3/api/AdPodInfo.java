// Stand-in for the IMA SDK (not served; an ad service is not rebuilt): only the members the project calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
    double getTimeOffset();
    int getAdPosition();
    double getMaxDuration();
    int getTotalAds();
    int getPodIndex();
}
