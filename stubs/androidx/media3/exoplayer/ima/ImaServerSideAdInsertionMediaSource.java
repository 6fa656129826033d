// Stand-in for media3-exoplayer-ima (not served; an ad service): plays a DAI stream from an "ssai://" URI
// (see ImaServerSideAdInsertionUriBuilder). It sends the stream request through the IMA SDK stand-in, plays
// the stream URL it answers with the content media source factory, and lets the stream manager raise the
// ad events of the stitched ad breaks as the player moves through them. A failed request fails the source.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImaServerSideAdInsertionMediaSource extends CompositeMediaSource<Void> {

    /** Holds what the stream sources share: the listeners, the ad UI and the player. */
    public static final class AdsLoader {

        public static final class Builder {
            private final Context context;
            private final AdViewProvider adViewProvider;
            private AdEvent.AdEventListener adEventListener;
            private AdErrorEvent.AdErrorListener adErrorListener;
            private ImaSdkSettings imaSdkSettings;

            public Builder(Context context, AdViewProvider adViewProvider) {
                this.context = context;
                this.adViewProvider = adViewProvider;
            }

            public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
                this.adEventListener = adEventListener;
                return this;
            }

            public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
                this.adErrorListener = adErrorListener;
                return this;
            }

            public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
                this.imaSdkSettings = imaSdkSettings;
                return this;
            }

            public AdsLoader build() {
                return new AdsLoader(this);
            }
        }

        private final Builder settings;
        @Nullable private Player player;
        @Nullable private StreamManager streamManager;

        private AdsLoader(Builder settings) {
            this.settings = settings;
        }

        public void setPlayer(Player player) {
            this.player = player;
        }

        public void release() {
            if (streamManager != null) streamManager.destroy();
            streamManager = null;
            player = null;
        }
    }

    public static final class Factory implements MediaSource.Factory {
        private final AdsLoader adsLoader;
        private final MediaSource.Factory contentMediaSourceFactory;

        public Factory(AdsLoader adsLoader, MediaSource.Factory contentMediaSourceFactory) {
            this.adsLoader = adsLoader;
            this.contentMediaSourceFactory = contentMediaSourceFactory;
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            contentMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            contentMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return contentMediaSourceFactory.getSupportedTypes();
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new ImaServerSideAdInsertionMediaSource(mediaItem, adsLoader, contentMediaSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final AdsLoader adsLoader;
    private final MediaSource.Factory contentMediaSourceFactory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable private Handler playbackHandler;
    @Nullable private MediaSource stream;
    @Nullable private IOException streamError;

    private ImaServerSideAdInsertionMediaSource(MediaItem mediaItem, AdsLoader adsLoader,
                                                MediaSource.Factory contentMediaSourceFactory) {
        this.mediaItem = mediaItem;
        this.adsLoader = adsLoader;
        this.contentMediaSourceFactory = contentMediaSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        playbackHandler = Util.createHandlerForCurrentLooper();
        mainHandler.post(this::requestStream);
    }

    private void requestStream() {
        Uri uri = mediaItem.localConfiguration.uri;
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        String assetKey = uri.getQueryParameter("assetKey");
        StreamRequest request = assetKey != null
                ? factory.createLiveStreamRequest(assetKey, uri.getQueryParameter("apiKey"), null)
                : factory.createVodStreamRequest(uri.getQueryParameter("contentSourceId"), uri.getQueryParameter("videoId"),
                uri.getQueryParameter("apiKey"), null);
        request.setFormat(String.valueOf(C.CONTENT_TYPE_DASH).equals(uri.getQueryParameter("format"))
                ? StreamRequest.StreamFormat.DASH : StreamRequest.StreamFormat.HLS);
        Map<String, String> adTagParameters = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith(ImaServerSideAdInsertionUriBuilder.AD_TAG_PARAMETER_PREFIX)) {
                adTagParameters.put(name.substring(ImaServerSideAdInsertionUriBuilder.AD_TAG_PARAMETER_PREFIX.length()),
                        uri.getQueryParameter(name));
            }
        }
        request.setAdTagParameters(adTagParameters);
        AdsLoader.Builder settings = adsLoader.settings;
        com.google.ads.interactivemedia.v3.api.AdsLoader sdkLoader = factory.createAdsLoader(settings.context,
                settings.imaSdkSettings, ImaSdkFactory.createStreamDisplayContainer(
                        settings.adViewProvider.getAdViewGroup(), new StreamPlayer()));
        sdkLoader.addAdsLoadedListener(event -> {
            StreamManager streamManager = event.getStreamManager();
            adsLoader.streamManager = streamManager;
            if (settings.adEventListener != null) streamManager.addAdEventListener(settings.adEventListener);
            if (settings.adErrorListener != null) streamManager.addAdErrorListener(settings.adErrorListener);
            streamManager.init(factory.createAdsRenderingSettings());
        });
        sdkLoader.addAdErrorListener(event -> {
            if (settings.adErrorListener != null) settings.adErrorListener.onAdError(event);
            IOException error = new IOException(event.getError());
            if (playbackHandler != null) playbackHandler.post(() -> streamError = error);
        });
        sdkLoader.requestStream(request);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (streamError != null) throw streamError;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void childSourceId, MediaSource mediaSource, Timeline timeline) {
        // The content stream's timeline is passed on unchanged, so it carries no ad groups; the
        // media3 source instead marks the stitched ad breaks as ad groups in its timeline, which
        // lets the player report ad playback.
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return stream.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        stream.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        stream = null;
        streamError = null;
        mainHandler.post(() -> {
            if (adsLoader.streamManager != null) adsLoader.streamManager.destroy();
            adsLoader.streamManager = null;
        });
    }

    /** The stream manager's view of the loader's player; the stream URL it is given becomes the child source. */
    private final class StreamPlayer implements VideoStreamPlayer {
        @Override
        public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
            if (playbackHandler == null) return;
            playbackHandler.post(() -> {
                stream = contentMediaSourceFactory.createMediaSource(MediaItem.fromUri(url));
                prepareChildSource(null, stream);
            });
        }

        @Override
        public VideoProgressUpdate getContentProgress() {
            Player player = adsLoader.player;
            if (player == null || player.getPlaybackState() == Player.STATE_IDLE) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        }

        @Override
        public int getVolume() {
            return adsLoader.player == null ? 100 : Math.round(adsLoader.player.getVolume() * 100);
        }

        @Override
        public void pause() {
            if (adsLoader.player != null) adsLoader.player.pause();
        }

        @Override
        public void resume() {
            if (adsLoader.player != null) adsLoader.player.play();
        }

        @Override
        public void seek(long timeMs) {
            if (adsLoader.player != null) adsLoader.player.seekTo(timeMs);
        }

        /**
         * Callbacks are dropped here, so no player events reach the IMA SDK through them; the
         * media3 source keeps each added callback and reports player events, such as pause and
         * content completion, back to the stream manager.
         */
        @Override
        public void addCallback(VideoStreamPlayerCallback callback) {
        }

        @Override
        public void removeCallback(VideoStreamPlayerCallback callback) {
        }

        @Override
        public void onAdBreakStarted() {
        }

        @Override
        public void onAdBreakEnded() {
        }

        @Override
        public void onAdPeriodStarted() {
        }

        @Override
        public void onAdPeriodEnded() {
        }
    }
}
