// Stand-in for the IMA SDK (not served; an ad service): plays a DAI stream's ad breaks. init() hands the
// stream URL to the VideoStreamPlayer, reports the cue points of a VOD stream, then follows the player's
// position and raises the ad events of the break and ad it is in. Stream time counts the stitched ads;
// content time leaves them out.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK, this stub takes every ad break from the one answer parsed at construction and
 * never fetches or updates breaks later, so a live stream gets no new cue points.
 */
public final class StreamManager {
    private static final long POLL_INTERVAL_MS = 200;

    private final String streamId;
    private final String manifestUrl;
    private final boolean vod;
    private final VideoStreamPlayer player;
    private final List<CuePoint> cuePoints = new ArrayList<>();
    /** The ads of each break, in the order of cuePoints, and each ad's start in stream time (ms). */
    private final List<List<Ad>> breakAds = new ArrayList<>();
    private final List<long[]> adStartsMs = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * These listeners are stored and cleared, but this stub never raises an ad error after the
     * stream loads, whereas the SDK reports stream errors through them.
     */
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private int activeBreak = -1;
    private Ad activeAd;
    private int quartilesReached;
    private boolean destroyed;

    StreamManager(JSONObject answer, boolean vod, VideoStreamPlayer player) throws JSONException {
        this.streamId = answer.optString("stream_id", null);
        this.manifestUrl = answer.getString("stream_manifest");
        this.vod = vod;
        this.player = player;
        JSONArray breaks = answer.optJSONArray("ad_breaks");
        for (int b = 0; breaks != null && b < breaks.length(); b++) {
            JSONObject adBreak = breaks.getJSONObject(b);
            double start = adBreak.getDouble("start");
            JSONArray ads = adBreak.getJSONArray("ads");
            double breakDuration = 0;
            for (int a = 0; a < ads.length(); a++) breakDuration += ads.getJSONObject(a).getDouble("duration");
            List<Ad> list = new ArrayList<>();
            long[] starts = new long[ads.length()];
            double adStart = start;
            for (int a = 0; a < ads.length(); a++) {
                JSONObject ad = ads.getJSONObject(a);
                AdPodInfo podInfo = new AdPodInfo(a + 1, breakDuration, b, start, ads.length());
                list.add(new Ad(ad.getString("ad_id"), ad.optString("ad_system", null), ad.optString("creative_id", null),
                        ad.optString("creative_ad_id", null), ad.optString("title", null), ad.optString("description", null),
                        ad.optString("advertiser", null), ad.optString("survey_url", null), ad.getDouble("duration"),
                        ad.optDouble("skip_offset", -1), podInfo));
                starts[a] = Math.round(adStart * 1000);
                adStart += ad.getDouble("duration");
            }
            cuePoints.add(new CuePoint(Math.round(start * 1000), Math.round((start + breakDuration) * 1000)));
            breakAds.add(list);
            adStartsMs.add(starts);
        }
    }

    public void init(AdsRenderingSettings settings) {
        player.loadUrl(manifestUrl, new ArrayList<>());
        if (vod && !cuePoints.isEmpty()) fire(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
        handler.postDelayed(poll, POLL_INTERVAL_MS);
    }

    public String getStreamId() { return streamId; }

    public List<CuePoint> getCuePoints() { return Collections.unmodifiableList(cuePoints); }

    /** A time inside an ad break maps to the content time where the break sits. */
    public long getContentTimeMsForStreamTimeMs(long streamTimeMs) {
        long contentTimeMs = streamTimeMs;
        for (CuePoint cuePoint : cuePoints) {
            long adTimeMs = Math.min(streamTimeMs, cuePoint.getEndTimeMs()) - cuePoint.getStartTimeMs();
            if (adTimeMs > 0) contentTimeMs -= adTimeMs;
        }
        return contentTimeMs;
    }

    /** A content time where a break sits maps to the stream time just after that break. */
    public long getStreamTimeMsForContentTimeMs(long contentTimeMs) {
        long streamTimeMs = contentTimeMs;
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getStartTimeMs() <= streamTimeMs) {
                streamTimeMs += cuePoint.getEndTimeMs() - cuePoint.getStartTimeMs();
            }
        }
        return streamTimeMs;
    }

    public CuePoint getPreviousCuePointForStreamTimeMs(long streamTimeMs) {
        CuePoint previous = null;
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getStartTimeMs() < streamTimeMs) previous = cuePoint;
        }
        return previous;
    }

    /** The stand-in's stream answer already describes every ad break, so there is nothing to request again. */
    public void replaceAdTagParameters(Map<String, String> adTagParameters) {
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) { eventListeners.add(listener); }

    public void removeAdEventListener(AdEvent.AdEventListener listener) { eventListeners.remove(listener); }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { errorListeners.add(listener); }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) { errorListeners.remove(listener); }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(poll);
        eventListeners.clear();
        errorListeners.clear();
    }

    private void poll() {
        if (destroyed) return;
        VideoProgressUpdate progress = player.getContentProgress();
        if (progress != VideoProgressUpdate.VIDEO_TIME_NOT_READY) update(progress.getCurrentTimeMs());
        handler.postDelayed(poll, POLL_INTERVAL_MS);
    }

    private void update(long streamTimeMs) {
        int current = -1;
        for (int b = 0; b < cuePoints.size(); b++) {
            CuePoint cuePoint = cuePoints.get(b);
            if (cuePoint.getStartTimeMs() <= streamTimeMs && streamTimeMs < cuePoint.getEndTimeMs()) current = b;
        }
        if (activeBreak >= 0 && current != activeBreak) {
            if (activeAd != null) fire(AdEvent.AdEventType.COMPLETED, activeAd);
            activeAd = null;
            cuePoints.get(activeBreak).played = true;
            activeBreak = -1;
            fire(AdEvent.AdEventType.AD_BREAK_ENDED, null);
            player.onAdBreakEnded();
        }
        if (current < 0) return;
        if (activeBreak < 0) {
            activeBreak = current;
            fire(AdEvent.AdEventType.AD_BREAK_STARTED, breakAds.get(current).get(0));
            player.onAdBreakStarted();
        }
        long[] starts = adStartsMs.get(current);
        int index = 0;
        while (index + 1 < starts.length && starts[index + 1] <= streamTimeMs) index++;
        Ad ad = breakAds.get(current).get(index);
        if (ad != activeAd) {
            if (activeAd != null) fire(AdEvent.AdEventType.COMPLETED, activeAd);
            activeAd = ad;
            quartilesReached = 0;
            fire(AdEvent.AdEventType.STARTED, ad);
        }
        double played = (streamTimeMs - starts[index]) / (ad.getDuration() * 1000);
        AdEvent.AdEventType[] quartiles = {AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT,
                AdEvent.AdEventType.THIRD_QUARTILE};
        // Only start, quartile and completion events mark an ad's progress here, whereas the SDK
        // also sends AD_PROGRESS events while a DAI ad plays.
        while (quartilesReached < 3 && played >= (quartilesReached + 1) * 0.25) {
            fire(quartiles[quartilesReached++], ad);
        }
    }

    private void fire(AdEvent.AdEventType type, Ad ad) {
        // Ad data is always null here and no LOG event is ever fired, unlike the SDK, which
        // reports LOG events with their details in getAdData().
        AdEvent event = new AdEvent(type, ad, null);
        for (AdEvent.AdEventListener listener : eventListeners) listener.onAdEvent(event);
    }
}
