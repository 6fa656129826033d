/*
 * Runs one HTTP request off the main thread and reports its outcome to a NetworkResponse. A
 * subclass fills the url, headers and tracked-header fields and calls
 * performRequsetOnBackgroundThread; performRequest then opens the connection, adds caller headers
 * and stored cookies, lets the subclass set method and body, reads the status, stores new cookies
 * and the tracked header, and hands a body or an HttpError to deliver. HeadersManager and
 * CookiesTracker are shared with every other request of the same HttpManager.
 */
package com.cyratra.flutter.lightnetwork.protocols.http;

import android.os.Handler;
import android.os.Looper;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.lightnetwork.utils.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request. Subclasses set the method and body in protocolSpecificConnectionSetup; this class
 * opens the connection on a background thread, adds headers and cookies, records the tracked
 * header and reports the outcome.
 */
public abstract class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * One pool for all requests; it starts threads as needed and reuses idle ones, with no cap on
     * how many run at once.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    protected String mUrl;
    protected Map<String, String> mRequestHeaders;
    protected String mTrackHeadersKey;
    protected String mTrackHeadersByGroup;
    /**
     * Used only to tell requests apart in the failure log.
     */
    private final int mRequestId;
    private final HeadersManager mHeadersManager;
    private final CookiesTracker mCookiesTracker;

    public HttpRequest(int requestId, HeadersManager headersManager, CookiesTracker cookiesTracker) {
        mRequestId = requestId;
        mHeadersManager = headersManager;
        mCookiesTracker = cookiesTracker;
    }

    public abstract void protocolSpecificConnectionSetup(HttpURLConnection mUrlConnection) throws IOException;

    /**
     * With notOnUiThread the callback runs on the background thread, otherwise on the main thread.
     * onRequestCompleted may be null.
     */
    protected void performRequsetOnBackgroundThread(final HttpManager.NetworkResponse onRequestCompleted, final boolean notOnUiThread) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performRequest(onRequestCompleted, notOnUiThread);
            }
        });
    }

    private void performRequest(HttpManager.NetworkResponse onRequestCompleted, boolean notOnUiThread) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            if (mRequestHeaders != null) {
                for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Headers and cookies are set before protocolSpecificConnectionSetup, which may write
            // a body and so connect; request properties cannot be changed once connected.
            mCookiesTracker.addCookies(urlConnection);
            protocolSpecificConnectionSetup(urlConnection);
            // Sends the request if the subclass has not already connected, and blocks until the
            // status line arrives.
            int code = urlConnection.getResponseCode();
            // Cookies are stored for error statuses as well as for successes.
            mCookiesTracker.trackCookies(urlConnection);
            if (mTrackHeadersKey != null) {
                // The tracked header is recorded whatever the status; when the response lacks it,
                // HeadersManager ignores the null and keeps the previous value.
                mHeadersManager.trackHeader(mTrackHeadersByGroup, mTrackHeadersKey, urlConnection.getHeaderField(mTrackHeadersKey));
            }
            // Success is 200 to 299, so 204 reads the body while 304 or 404 becomes an HttpError
            // carrying the code and reason phrase.
            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
                deliver(onRequestCompleted, StreamUtils.getStringFromIS(urlConnection.getInputStream()), null, notOnUiThread);
            } else {
                deliver(onRequestCompleted, null, new HttpError(code, urlConnection.getResponseMessage()), notOnUiThread);
            }
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Request " + mRequestId + " to " + mUrl + " failed: " + e.getLocalizedMessage(), e);
            deliver(onRequestCompleted, null, new HttpError(e.getLocalizedMessage()), notOnUiThread);
        } finally {
            // Runs on every path, including failures, to release the connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void deliver(final HttpManager.NetworkResponse onRequestCompleted, final String response,
                                final HttpError error, boolean notOnUiThread) {
        // Without a callback the request still runs, but its result is dropped.
        if (onRequestCompleted == null) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    onRequestCompleted.onResponse(response);
                } else {
                    onRequestCompleted.onError(error);
                }
            }
        };
        if (notOnUiThread) {
            delivery.run();
        } else {
            // Posts to the main looper, so the callback runs later, after performRequest has
            // returned.
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
