/*
 * Gives each request of one HttpManager the same in-memory cookie store. HttpRequest calls
 * addCookies before a request is sent and trackCookies once its response has arrived, both keyed
 * by the connection's URL.
 */
package com.cyratra.flutter.lightnetwork.protocols.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that responses set, in memory, and sends them back on later requests to the
 * same host, as a browser would.
 */
public class CookiesTracker {
    /**
     * A default CookieManager keeps cookies only in memory and accepts only those set by the host
     * that answered, so they are lost when the process ends.
     */
    private final CookieManager mCookieManager = new CookieManager();

    void addCookies(HttpURLConnection connection) throws IOException {
        // Passing no request headers asks only for the stored cookies that match this URL,
        // returned as request header names with their values.
        Map<String, List<String>> cookieHeaders = mCookieManager.get(toUri(connection), Collections.<String, List<String>>emptyMap());
        for (Map.Entry<String, List<String>> header : cookieHeaders.entrySet()) {
            for (String value : header.getValue()) {
                // addRequestProperty appends rather than replaces, so a cookie header already set
                // by the caller is kept too.
                connection.addRequestProperty(header.getKey(), value);
            }
        }
    }

    /**
     * Reads response headers, so it must run after the response code is known; Set-Cookie values
     * are stored for this URL.
     */
    void trackCookies(HttpURLConnection connection) throws IOException {
        mCookieManager.put(toUri(connection), connection.getHeaderFields());
    }

    private static URI toUri(HttpURLConnection connection) throws IOException {
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException e) {
            // Wrapping keeps the callers' single IOException path for a URL that is not a valid
            // URI.
            throw new IOException(e);
        }
    }
}
