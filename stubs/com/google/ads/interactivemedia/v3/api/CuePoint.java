// Stand-in for the IMA SDK (not served; an ad service): an ad break's place in the stream, in stream time.
package com.google.ads.interactivemedia.v3.api;

public final class CuePoint {
    private final long startTimeMs;
    private final long endTimeMs;
    boolean played;

    CuePoint(long startTimeMs, long endTimeMs) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    public long getStartTimeMs() { return startTimeMs; }

    public long getEndTimeMs() { return endTimeMs; }

    public boolean isPlayed() { return played; }

    @Override
    public String toString() {
        return "CuePoint[" + startTimeMs + "-" + endTimeMs + " ms" + (played ? ", played" : "") + "]";
    }
}
