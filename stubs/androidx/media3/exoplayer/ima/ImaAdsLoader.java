// Stand-in for media3-exoplayer-ima's ImaAdsLoader (not served; an ad service): a client-side ads loader.
// start() reads the ad tag (see AdTagReader) and hands its breaks to ExoPlayer as an AdPlaybackState, so
// the player itself plays the ads' media files; as the player moves into, through and out of them, the
// loader raises IMA's ad events (CONTENT_PAUSE_REQUESTED, LOADED, STARTED, quartiles, COMPLETED,
// CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED). A tag that can't be read gives an ad error, and the
// content plays without ads. No ad UI is drawn.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {
    private static final String TAG = "ImaAdsLoader";
    private static final long PROGRESS_INTERVAL_MS = 200;
    /** An ad this close to its end is marked played, so the player doesn't go back to it on a timeline change. */
    private static final long END_OF_AD_MS = 500;
    private static final AdEvent.AdEventType[] QUARTILES = {AdEvent.AdEventType.FIRST_QUARTILE,
            AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;
        private boolean playAdBeforeStartPosition = true;
        private boolean debugModeEnabled;

        /**
         * The context is ignored here. Media3's builder keeps it and uses it to create the IMA SDK
         * objects.
         */
        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        /** The stand-in has no settings of its own to take from them. */
        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            return this;
        }

        /** Ad media is loaded by ExoPlayer itself, under its own timeouts. */
        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            return this;
        }

        /** The stand-in draws no skip button. */
        public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
            return this;
        }

        /** With false, ad breaks before the content's start position are skipped. */
        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        /** With true, every ad event and error is logged. */
        public Builder setDebugModeEnabled(boolean debugModeEnabled) {
            this.debugModeEnabled = debugModeEnabled;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }

    private final Builder settings;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            update();
        }
    };
    private final Runnable progress = this::reportProgress;
    @Nullable private Player nextPlayer;
    @Nullable private Player player;
    @Nullable private Handler handler;
    @Nullable private EventListener eventListener;
    @Nullable private Object adsId;
    @Nullable private AdPlaybackState adPlaybackState;
    private List<AdTagReader.AdBreak> adBreaks = Collections.emptyList();
    private int playingGroup = C.INDEX_UNSET;
    private int playingIndex = C.INDEX_UNSET;
    private boolean playingAdSkipped;
    private boolean playingAdMarkedPlayed;
    private int quartilesReached;

    private ImaAdsLoader(Builder settings) {
        this.settings = settings;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        // This stub accepts any player. Media3's ImaAdsLoader rejects a player whose application
        // looper is not the main looper.
        this.nextPlayer = player;
    }

    /**
     * The content types are ignored here. Media3 turns them into the MIME types that IMA may pick
     * ad media from, whereas this stub always takes each ad's first MediaFile.
     */
    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider,
                      EventListener eventListener) {
        // This stub goes ahead even when setPlayer was never called, leaving player null and
        // update() inactive. Media3's ImaAdsLoader instead fails with an IllegalStateException
        // asking for setPlayer to be called before the player is prepared.
        this.eventListener = eventListener;
        this.handler = new Handler(Looper.myLooper());
        player = nextPlayer;
        if (player != null) player.addListener(playerListener);
        if (adPlaybackState != null && adsId.equals(this.adsId)) {
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        this.adsId = adsId;
        String url = adTagDataSpec.uri.toString();
        Handler replyHandler = handler;
        new Thread(() -> {
            try {
                List<AdTagReader.AdBreak> breaks = AdTagReader.read(url);
                replyHandler.post(() -> onAdsLoaded(adsId, breaks));
            } catch (AdError error) {
                replyHandler.post(() -> onAdsFailed(adsId, adTagDataSpec, error));
            }
        }, "ima-ad-tag").start();
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        if (player != null) player.removeListener(playerListener);
        player = null;
        if (handler != null) handler.removeCallbacks(progress);
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    /** An ad whose media can't be loaded is marked failed, so the player passes over it; IMA logs it. */
    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
        if (adPlaybackState == null) return;
        publish(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        AdEvent event = new AdEvent(AdEvent.AdEventType.LOG, adBreaks.get(adGroupIndex).ads.get(adIndexInAdGroup),
                Collections.singletonMap("errorMessage", String.valueOf(exception.getMessage())));
        notify(event);
    }

    @Override
    public void release() {
        if (player != null) player.removeListener(playerListener);
        if (handler != null) handler.removeCallbacks(progress);
        player = null;
        nextPlayer = null;
        eventListener = null;
        adPlaybackState = null;
        adsId = null;
    }

    /** Skips the playing ad if it is skippable. */
    public void skipAd() {
        if (adPlaybackState == null || playingGroup == C.INDEX_UNSET || playingAdSkipped) return;
        Ad ad = adBreaks.get(playingGroup).ads.get(playingIndex);
        if (!ad.isSkippable()) return;
        playingAdSkipped = true;
        notify(new AdEvent(AdEvent.AdEventType.SKIPPED, ad, null));
        publish(adPlaybackState.withSkippedAd(playingGroup, playingIndex));
    }

    private void onAdsLoaded(Object adsId, List<AdTagReader.AdBreak> breaks) {
        if (!adsId.equals(this.adsId)) return;
        adBreaks = breaks;
        long[] groupTimesUs = new long[breaks.size()];
        for (int g = 0; g < breaks.size(); g++) {
            double timeOffset = breaks.get(g).timeOffset;
            groupTimesUs[g] = timeOffset < 0 ? C.TIME_END_OF_SOURCE : Math.round(timeOffset * C.MICROS_PER_SECOND);
        }
        AdPlaybackState state = new AdPlaybackState(adsId, groupTimesUs);
        long startPositionUs = player == null ? 0 : Util.msToUs(player.getContentPosition());
        for (int g = 0; g < breaks.size(); g++) {
            AdTagReader.AdBreak adBreak = breaks.get(g);
            state = state.withAdCount(g, adBreak.ads.size());
            long[] durationsUs = new long[adBreak.ads.size()];
            for (int a = 0; a < adBreak.ads.size(); a++) {
                state = state.withAvailableAdMediaItem(g, a, MediaItem.fromUri(adBreak.mediaUrls.get(a)));
                double duration = adBreak.ads.get(a).getDuration();
                durationsUs[a] = duration > 0 ? Math.round(duration * C.MICROS_PER_SECOND) : C.TIME_UNSET;
            }
            state = state.withAdDurationsUs(g, durationsUs);
            if (!settings.playAdBeforeStartPosition && groupTimesUs[g] != C.TIME_END_OF_SOURCE
                    && groupTimesUs[g] < startPositionUs) {
                state = state.withSkippedAdGroup(g);
            }
        }
        publish(state);
    }

    private void onAdsFailed(Object adsId, DataSpec adTagDataSpec, AdError error) {
        if (!adsId.equals(this.adsId)) return;
        if (settings.debugModeEnabled) Log.d(TAG, "Ad error", error);
        if (settings.adErrorListener != null) settings.adErrorListener.onAdError(new AdErrorEvent(error));
        if (eventListener != null) {
            eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(error), adTagDataSpec);
        }
        publish(new AdPlaybackState(adsId));
    }

    private void publish(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) eventListener.onAdPlaybackState(state);
    }

    /** Compares the ad the player plays now with the one before and raises the events between them. */
    private void update() {
        if (player == null || adPlaybackState == null || adBreaks.isEmpty()) return;
        boolean playingAd = player.isPlayingAd();
        int group = playingAd ? player.getCurrentAdGroupIndex() : C.INDEX_UNSET;
        int index = playingAd ? player.getCurrentAdIndexInAdGroup() : C.INDEX_UNSET;
        if (group == playingGroup && index == playingIndex) return;
        // A timeline made before the ad was marked played can bring it back for a moment: not a new ad.
        if (playingAd && adPlaybackState.getAdGroup(group).states[index] == AdPlaybackState.AD_STATE_PLAYED) return;
        if (playingGroup != C.INDEX_UNSET) {
            if (!playingAdSkipped) {
                Ad ad = adBreaks.get(playingGroup).ads.get(playingIndex);
                // An ad played to its end has passed every quartile, even those between two polls.
                while (quartilesReached < QUARTILES.length) notify(new AdEvent(QUARTILES[quartilesReached++], ad, null));
                notify(new AdEvent(AdEvent.AdEventType.COMPLETED, ad, null));
                if (!playingAdMarkedPlayed) publish(adPlaybackState.withPlayedAd(playingGroup, playingIndex));
            }
            if (group != playingGroup) {
                notify(new AdEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null, null));
                boolean adsLeft = false;
                for (int g = 0; g < adPlaybackState.adGroupCount; g++) {
                    adsLeft |= adPlaybackState.getAdGroup(g).hasUnplayedAds();
                }
                if (!adsLeft) notify(new AdEvent(AdEvent.AdEventType.ALL_ADS_COMPLETED, null, null));
            }
        }
        int previousGroup = playingGroup;
        playingGroup = group;
        playingIndex = index;
        playingAdSkipped = false;
        playingAdMarkedPlayed = false;
        quartilesReached = 0;
        handler.removeCallbacks(progress);
        if (playingAd) {
            Ad ad = adBreaks.get(group).ads.get(index);
            if (group != previousGroup) notify(new AdEvent(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, ad, null));
            notify(new AdEvent(AdEvent.AdEventType.LOADED, ad, null));
            notify(new AdEvent(AdEvent.AdEventType.STARTED, ad, null));
            handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
        }
    }

    private void reportProgress() {
        if (player == null || playingGroup == C.INDEX_UNSET) return;
        Ad ad = adBreaks.get(playingGroup).ads.get(playingIndex);
        double played = player.getCurrentPosition() / (ad.getDuration() * 1000);
        while (quartilesReached < QUARTILES.length && played >= (quartilesReached + 1) * 0.25) {
            notify(new AdEvent(QUARTILES[quartilesReached++], ad, null));
        }
        long durationMs = player.getDuration();
        if (!playingAdMarkedPlayed && !playingAdSkipped && durationMs != C.TIME_UNSET
                && durationMs - player.getCurrentPosition() <= END_OF_AD_MS) {
            playingAdMarkedPlayed = true;
            publish(adPlaybackState.withPlayedAd(playingGroup, playingIndex));
        }
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    private void notify(AdEvent event) {
        if (settings.debugModeEnabled) Log.d(TAG, "Ad event " + event);
        if (settings.adEventListener != null) settings.adEventListener.onAdEvent(event);
    }
}
