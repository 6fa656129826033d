package com.cyratra.flutter.lightnetwork.protocols.http;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point of the HTTP protocol: every GET and POST is built here, and all of them share one
 * HeadersManager and one CookiesTracker.
 */
public class HttpManager {
    private final HeadersManager mHeadersManager = new HeadersManager();
    private final CookiesTracker mCookiesTracker = new CookiesTracker();
    private final AtomicInteger mRequestId = new AtomicInteger();

    public HttpManager(Context context) {
    }

    public HeadersManager getHeadersManager() {
        return mHeadersManager;
    }

    /**
     * The response reaches networkResponse on the main thread.
     */
    public void get(String url, Map<String, String> requestHeaderParams, String trackHeadersKey,
                    String trackHeadersGroup, NetworkResponse networkResponse) {
        new HttpGet(mHeadersManager, mCookiesTracker, mRequestId.incrementAndGet())
                .get(url, false, requestHeaderParams, trackHeadersKey, trackHeadersGroup, networkResponse);
    }

    /**
     * body may be a JSONObject, a JSONArray or any other object, which is sent as its toString().
     */
    public void post(String url, Object body, Map<String, String> requestHeaderParams, String trackHeadersKey,
                     String trackHeadersGroup, NetworkResponse networkResponse) {
        HttpPost httpPost = new HttpPost(mHeadersManager, mCookiesTracker, mRequestId.incrementAndGet());
        if (body instanceof JSONObject) {
            httpPost.post(url, (JSONObject) body, requestHeaderParams, trackHeadersKey, trackHeadersGroup, networkResponse);
        } else if (body instanceof JSONArray) {
            httpPost.post(url, (JSONArray) body, requestHeaderParams, trackHeadersKey, trackHeadersGroup, networkResponse);
        } else {
            httpPost.post(url, body == null ? null : body.toString(), requestHeaderParams, trackHeadersKey, trackHeadersGroup, networkResponse);
        }
    }

    /**
     * Callback of one request: onResponse with the body of a 2xx answer, onError otherwise.
     */
    public interface NetworkResponse {
        void onResponse(String response);

        void onError(HttpError error);
    }
}
