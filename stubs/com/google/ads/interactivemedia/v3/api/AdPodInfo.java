// Stand-in for the IMA SDK (not served; an ad service): where an ad sits in its ad break. Times are in
// seconds; a time offset of 0 is a pre-roll and -1 a post-roll.
package com.google.ads.interactivemedia.v3.api;

public final class AdPodInfo {
    private final int adPosition;
    private final double maxDuration;
    private final int podIndex;
    private final double timeOffset;
    private final int totalAds;

    public AdPodInfo(int adPosition, double maxDuration, int podIndex, double timeOffset, int totalAds) {
        this.adPosition = adPosition;
        this.maxDuration = maxDuration;
        this.podIndex = podIndex;
        this.timeOffset = timeOffset;
        this.totalAds = totalAds;
    }

    /** 1-based position of the ad in its break. */
    public int getAdPosition() { return adPosition; }

    public double getMaxDuration() { return maxDuration; }

    public int getPodIndex() { return podIndex; }

    public double getTimeOffset() { return timeOffset; }

    public int getTotalAds() { return totalAds; }
}
