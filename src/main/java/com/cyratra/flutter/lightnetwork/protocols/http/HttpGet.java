/*
 * Performs a GET that asks for a JSON response. get stores the URL, the headers and the
 * tracked-header key and group on the instance, then starts the inherited background request with
 * the caller's notOnUiThread flag, which calls protocolSpecificConnectionSetup to set the method
 * and the Accept header.
 */
package com.cyratra.flutter.lightnetwork.protocols.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

class HttpGet extends HttpRequest {

    @Override
    public void protocolSpecificConnectionSetup(HttpURLConnection mUrlConnection) throws IOException {
        mUrlConnection.setRequestMethod("GET");
        mUrlConnection.setRequestProperty ("Accept", "application/json");
    }

    public HttpGet(HeadersManager headersManager, CookiesTracker cookieTracker, int requestId) {
        super(requestId, headersManager, cookieTracker);
    }

    public void get(String url, boolean notOnUiThread, Map<String, String> requestHeaderParams,
                    String trackHeadersKey, String trackHeadersGroup, HttpManager.NetworkResponse onRequestCompleted) {
        this.mUrl = url;
        this.mRequestHeaders = requestHeaderParams;
        this.mTrackHeadersByGroup = trackHeadersGroup;
        this.mTrackHeadersKey = trackHeadersKey;
        this.performRequsetOnBackgroundThread(onRequestCompleted, notOnUiThread);
    }
}
