// Stand-in for the IMA SDK (not served; an ad service): a DAI stream request. The stand-in asks the DAI
// service set by the system property "ima.dai.url" (e.g. http://127.0.0.1:8080) for
//   VOD:  <ima.dai.url>/ondemand/<hls|dash>/content/<contentSourceId>/vid/<videoId>/streams
//   live: <ima.dai.url>/linear/<hls|dash>/event/<assetKey>/stream
// with the API key, network code and ad tag parameters as query parameters. See AdsLoader for the answer.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class StreamRequest {

    public enum StreamFormat { DASH, HLS }

    /** The system property that points the stand-in at a DAI service. */
    public static final String DAI_URL_PROPERTY = "ima.dai.url";

    final boolean vod;
    private final String contentSourceId;
    private final String videoId;
    private final String assetKey;
    private final String apiKey;
    private final String networkCode;
    private StreamFormat format = StreamFormat.HLS;
    private Map<String, String> adTagParameters = new HashMap<>();

    StreamRequest(boolean vod, String contentSourceId, String videoId, String assetKey, String apiKey,
                  String networkCode) {
        this.vod = vod;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.assetKey = assetKey;
        this.apiKey = apiKey;
        this.networkCode = networkCode;
    }

    public StreamFormat getFormat() { return format; }

    public void setFormat(StreamFormat format) { this.format = format; }

    public Map<String, String> getAdTagParameters() { return adTagParameters; }

    public void setAdTagParameters(Map<String, String> adTagParameters) { this.adTagParameters = adTagParameters; }

    /** The URL the request is sent to, or null when no DAI service is set. */
    String url() {
        String base = System.getProperty(DAI_URL_PROPERTY);
        if (base == null || base.isEmpty()) return null;
        String kind = format == StreamFormat.DASH ? "dash" : "hls";
        Uri.Builder builder = Uri.parse(base).buildUpon();
        if (vod) {
            builder.appendPath("ondemand").appendPath(kind).appendPath("content").appendPath(contentSourceId)
                    .appendPath("vid").appendPath(videoId).appendPath("streams");
        } else {
            builder.appendPath("linear").appendPath(kind).appendPath("event").appendPath(assetKey).appendPath("stream");
        }
        if (apiKey != null) builder.appendQueryParameter("api-key", apiKey);
        if (networkCode != null) builder.appendQueryParameter("network-code", networkCode);
        if (adTagParameters != null) {
            for (Map.Entry<String, String> parameter : adTagParameters.entrySet()) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return builder.build().toString();
    }
}
