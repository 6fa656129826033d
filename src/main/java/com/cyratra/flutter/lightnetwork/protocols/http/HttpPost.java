/*
 * Performs a POST with an optional JSON or plain-string body. Each post overload turns its input
 * into mBodyAsString and passes it to the String overload, which stores the URL, headers and
 * tracking settings and starts the request. The inherited runner then calls
 * protocolSpecificConnectionSetup, which sets the method, enables input and output, and writes the
 * body.
 */
package com.cyratra.flutter.lightnetwork.protocols.http;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
class HttpPost extends HttpRequest {
    /**
     * Only non-empty input replaces this field, so a null or empty input keeps whatever body the
     * instance already held.
     */
    private String mBodyAsString;


    @Override
    public void protocolSpecificConnectionSetup(HttpURLConnection mUrlConnection) throws IOException {
        mUrlConnection.setRequestMethod("POST");
        mUrlConnection.setDoInput(true);
        mUrlConnection.setDoOutput(true);
        // Written last because getOutputStream needs doOutput to be enabled first.
        addPostBody(mUrlConnection);
    }

    public HttpPost(HeadersManager headersManager, CookiesTracker cookieTracker, int requestId) {
        super(requestId, headersManager, cookieTracker);
    }

    private void addPostBody(HttpURLConnection mUrlConnection) throws IOException {
        DataOutputStream os;
        // A null or empty body opens no output stream, so the request goes out without a body.
        if (!TextUtils.isEmpty(mBodyAsString)) {
            os = new DataOutputStream(mUrlConnection.getOutputStream());
            // The body is sent as UTF-8 bytes.
            os.write(mBodyAsString.getBytes("UTF-8"));

            os.flush();
            os.close();
        }
    }

    public void post(String url, JSONArray postJsonArray, Map<String, String> requestHeaderParams, String trackHeadersKey, String trackHeadersGroup, HttpManager.NetworkResponse onRequestCompleted) {
        if (postJsonArray != null && postJsonArray.length() > 0) {
            mBodyAsString = JSONArrayInstrumentation.toString(postJsonArray);
        }
        // The stored body is passed in as postString, so the String overload assigns the same
        // value again.
        post(url, mBodyAsString, requestHeaderParams, trackHeadersKey, trackHeadersGroup, onRequestCompleted);
    }


    public void post(String url, JSONObject postJsonObject, Map<String, String> requestHeaderParams, String trackHeadersKey, String trackHeadersGroup, HttpManager.NetworkResponse onRequestCompleted) {
        if (postJsonObject != null && postJsonObject.length() > 0) {
            mBodyAsString = JSONObjectInstrumentation.toString(postJsonObject);
        }

        post(url, mBodyAsString, requestHeaderParams, trackHeadersKey, trackHeadersGroup, onRequestCompleted);
    }

    /**
     * Always passes false as notOnUiThread to the background runner, unlike HttpGet.get, where the
     * caller chooses.
     */
    public void post(String url, String postString, Map<String, String> requestHeaderParams, String trackHeadersKey, String trackHeadersGroup, HttpManager.NetworkResponse onRequestCompleted) {
        // Save headers/url/body
        mUrl = url;
        if (!TextUtils.isEmpty(postString)) {
            mBodyAsString = postString;
        }

        mRequestHeaders = requestHeaderParams;
        mTrackHeadersByGroup = trackHeadersGroup;
        mTrackHeadersKey = trackHeadersKey;



        // Perform request + callbacks
        this.performRequsetOnBackgroundThread(onRequestCompleted, false);

    }
}
