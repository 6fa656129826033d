// Stand-in for media3-exoplayer-ima (not served; an ad service): writes a DAI stream request as an
// "ssai://" URI, which ImaServerSideAdInsertionMediaSource reads back.
package androidx.media3.exoplayer.ima;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.HashMap;
import java.util.Map;

public final class ImaServerSideAdInsertionUriBuilder {
    static final String AD_TAG_PARAMETER_PREFIX = "adTag.";

    private final Map<String, String> parameters = new HashMap<>();
    private Map<String, String> adTagParameters = new HashMap<>();

    private ImaServerSideAdInsertionUriBuilder set(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public ImaServerSideAdInsertionUriBuilder setAdsId(String adsId) { return set("adsId", adsId); }

    public ImaServerSideAdInsertionUriBuilder setApiKey(String apiKey) { return set("apiKey", apiKey); }

    public ImaServerSideAdInsertionUriBuilder setAssetKey(String assetKey) { return set("assetKey", assetKey); }

    public ImaServerSideAdInsertionUriBuilder setAuthToken(String authToken) { return set("authToken", authToken); }

    public ImaServerSideAdInsertionUriBuilder setContentSourceId(String contentSourceId) {
        return set("contentSourceId", contentSourceId);
    }

    public ImaServerSideAdInsertionUriBuilder setVideoId(String videoId) { return set("videoId", videoId); }

    public ImaServerSideAdInsertionUriBuilder setContentUrl(String contentUrl) { return set("contentUrl", contentUrl); }

    public ImaServerSideAdInsertionUriBuilder setManifestSuffix(String manifestSuffix) {
        return set("manifestSuffix", manifestSuffix);
    }

    public ImaServerSideAdInsertionUriBuilder setStreamActivityMonitorId(String streamActivityMonitorId) {
        return set("streamActivityMonitorId", streamActivityMonitorId);
    }

    /** C.CONTENT_TYPE_DASH or C.CONTENT_TYPE_HLS. */
    public ImaServerSideAdInsertionUriBuilder setFormat(int format) {
        if (format != C.CONTENT_TYPE_DASH && format != C.CONTENT_TYPE_HLS) {
            throw new IllegalArgumentException("Unsupported stream format " + format);
        }
        return set("format", String.valueOf(format));
    }

    public ImaServerSideAdInsertionUriBuilder setLoadVideoTimeoutMs(int loadVideoTimeoutMs) {
        return set("loadVideoTimeoutMs", String.valueOf(loadVideoTimeoutMs));
    }

    public ImaServerSideAdInsertionUriBuilder setAdTagParameters(Map<String, String> adTagParameters) {
        this.adTagParameters = new HashMap<>(adTagParameters);
        return this;
    }

    /** A request needs an asset key (live) or a content source and video id (VOD), and a format. */
    public Uri build() {
        boolean live = parameters.containsKey("assetKey");
        boolean vod = parameters.containsKey("contentSourceId") && parameters.containsKey("videoId");
        // This stub checks only whether a key is present, so an empty value passes, and an asset
        // key given with a content source id but no video id still builds; media3 rejects empty
        // values and any request that mixes live and VOD keys.
        if (live == vod || !parameters.containsKey("format")) {
            throw new IllegalStateException("A stream request needs a format and either an asset key or a content source and video id");
        }
        Uri.Builder builder = new Uri.Builder().scheme(C.SSAI_SCHEME).authority("ima");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        for (Map.Entry<String, String> parameter : adTagParameters.entrySet()) {
            builder.appendQueryParameter(AD_TAG_PARAMETER_PREFIX + parameter.getKey(), parameter.getValue());
        }
        return builder.build();
    }
}
