// Stand-in for the IMA SDK (not served; an ad service): hands over the stream manager of a loaded stream.
package com.google.ads.interactivemedia.v3.api;

public final class AdsManagerLoadedEvent {
    private final StreamManager streamManager;

    AdsManagerLoadedEvent(StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    public StreamManager getStreamManager() { return streamManager; }
}
