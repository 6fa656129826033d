// Stand-in for the IMA SDK (not served; an ad service): makes the SDK's objects.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public final class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() { return INSTANCE; }

    public static StreamDisplayContainer createStreamDisplayContainer(ViewGroup adContainer, VideoStreamPlayer player) {
        return new StreamDisplayContainer(adContainer, player);
    }

    /** Nothing to prepare in the stand-in: loaders are made on demand. */
    public void initialize(Context context, ImaSdkSettings settings) {
    }

    public ImaSdkSettings createImaSdkSettings() { return new ImaSdkSettings(); }

    public AdsRenderingSettings createAdsRenderingSettings() { return new AdsRenderingSettings(); }

    /**
     * The context is dropped and this stub's loader ignores the settings, unlike the SDK, which
     * builds its loader from both.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
        return new AdsLoader(settings, container);
    }

    public FriendlyObstruction createFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        return new FriendlyObstruction(view, purpose, reason);
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey, String networkCode) {
        return new StreamRequest(true, contentSourceId, videoId, null, apiKey, networkCode);
    }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, String networkCode) {
        return new StreamRequest(false, null, null, assetKey, apiKey, networkCode);
    }
}
