// Stand-in for the IMA SDK (not served; an ad service): the app's player that a DAI stream manager drives:
// it is handed the stream URL, asked for its position, and told when ad breaks start and end.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer {

    interface VideoStreamPlayerCallback {
        void onContentComplete();

        void onPause();

        void onResume();

        void onUserTextReceived(String userText);

        void onVolumeChanged(int percentage);
    }

    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    VideoProgressUpdate getContentProgress();

    int getVolume();

    void pause();

    void resume();

    void seek(long timeMs);

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    default void onAdBreakStarted() {
    }

    default void onAdBreakEnded() {
    }

    default void onAdPeriodStarted() {
    }

    default void onAdPeriodEnded() {
    }
}
