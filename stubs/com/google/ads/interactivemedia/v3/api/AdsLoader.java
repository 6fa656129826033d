// Stand-in for the IMA SDK (not served; an ad service): loads DAI streams. requestStream fetches the
// request's URL (see StreamRequest) and reads a JSON answer that describes the stream:
//   {"stream_id": "s1", "stream_manifest": "http://127.0.0.1:8080/stream.m3u8",
//    "ad_breaks": [{"start": 0, "ads": [{"ad_id": "a1", "title": "Pre-roll", "duration": 10}]}]}
// ("start" is the break's place in stream time and "duration" an ad's length, both in seconds; an ad may
// also give "ad_system", "creative_id", "creative_ad_id", "description", "advertiser", "survey_url" and
// "skip_offset"). Listeners then get a StreamManager for it, or an ad error when the request fails.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private static final int TIMEOUT_MS = 8000;
    private static final AtomicInteger requestIds = new AtomicInteger();

    private final StreamDisplayContainer container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    AdsLoader(ImaSdkSettings settings, StreamDisplayContainer container) {
        this.container = container;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) { loadedListeners.add(listener); }

    public void removeAdsLoadedListener(AdsLoadedListener listener) { loadedListeners.remove(listener); }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { errorListeners.add(listener); }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) { errorListeners.remove(listener); }

    /** Fetches the stream in the background; listeners are called on the main thread. */
    public String requestStream(StreamRequest streamRequest) {
        String requestId = "request-" + requestIds.incrementAndGet();
        String url = streamRequest.url();
        new Thread(() -> {
            try {
                if (url == null) {
                    throw new IOException("no DAI service is set (system property " + StreamRequest.DAI_URL_PROPERTY + ")");
                }
                JSONObject answer = new JSONObject(fetch(url));
                StreamManager streamManager = new StreamManager(answer, streamRequest.vod, container.getVideoStreamPlayer());
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(streamManager);
                mainHandler.post(() -> {
                    for (AdsLoadedListener listener : loadedListeners) listener.onAdsManagerLoaded(event);
                });
            } catch (Exception e) {
                AdError.AdErrorCode code = e instanceof SocketTimeoutException ? AdError.AdErrorCode.VAST_LOAD_TIMEOUT
                        : e instanceof IOException ? AdError.AdErrorCode.UNKNOWN_ERROR : AdError.AdErrorCode.UNKNOWN_AD_RESPONSE;
                AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD, code,
                        "Stream request " + url + " failed: " + e.getMessage()));
                mainHandler.post(() -> {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(event);
                });
            }
        }, "ima-stream-" + requestId).start();
        return requestId;
    }

    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }

    /** Fetches a document over HTTP; the media3-ima stand-in reads ad tags with it too. */
    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
