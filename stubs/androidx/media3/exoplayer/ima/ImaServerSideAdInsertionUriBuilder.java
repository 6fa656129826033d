// Stand-in for media3-exoplayer-ima's ImaServerSideAdInsertionUriBuilder (not served; an ad service
// is not rebuilt): collects the stream request fields into an "ssai" URI, one query parameter each.
package androidx.media3.exoplayer.ima;

import android.net.Uri;
import java.util.Map;

public final class ImaServerSideAdInsertionUriBuilder {

    private final Uri.Builder builder = new Uri.Builder().scheme("ssai").authority("dai.google.com");

    private ImaServerSideAdInsertionUriBuilder put(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public ImaServerSideAdInsertionUriBuilder setAdsId(String adsId) { return put("adsId", adsId); }
    public ImaServerSideAdInsertionUriBuilder setApiKey(String apiKey) { return put("apiKey", apiKey); }
    public ImaServerSideAdInsertionUriBuilder setContentUrl(String contentUrl) { return put("contentUrl", contentUrl); }
    public ImaServerSideAdInsertionUriBuilder setStreamActivityMonitorId(String id) { return put("streamActivityMonitorId", id); }
    public ImaServerSideAdInsertionUriBuilder setManifestSuffix(String suffix) { return put("manifestSuffix", suffix); }
    public ImaServerSideAdInsertionUriBuilder setLoadVideoTimeoutMs(int timeoutMs) { return put("loadVideoTimeoutMs", String.valueOf(timeoutMs)); }
    public ImaServerSideAdInsertionUriBuilder setFormat(int format) { return put("format", String.valueOf(format)); }
    public ImaServerSideAdInsertionUriBuilder setVideoId(String videoId) { return put("videoId", videoId); }
    public ImaServerSideAdInsertionUriBuilder setContentSourceId(String id) { return put("contentSourceId", id); }
    public ImaServerSideAdInsertionUriBuilder setAssetKey(String assetKey) { return put("assetKey", assetKey); }
    public ImaServerSideAdInsertionUriBuilder setAuthToken(String authToken) { return put("authToken", authToken); }

    public ImaServerSideAdInsertionUriBuilder setAdTagParameters(Map<String, String> adTagParameters) {
        for (Map.Entry<String, String> parameter : adTagParameters.entrySet()) {
            put("adTagParameter." + parameter.getKey(), parameter.getValue());
        }
        return this;
    }

    public Uri build() {
        return builder.build();
    }
}
