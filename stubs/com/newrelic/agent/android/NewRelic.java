// Stand-in for the NewRelic Android agent (not served): keeps the token and features, and logs each
// custom event it would send.
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class NewRelic {
    private static final String TAG = "NewRelic";
    private static final Set<FeatureFlag> FEATURES = EnumSet.noneOf(FeatureFlag.class);
    private static volatile boolean started;

    private final String token;
    private int logLevel;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withLogLevel(int level) {
        logLevel = level;
        return this;
    }

    public void start(Context context) {
        Log.i(TAG, "agent started for token " + token + " (log level " + logLevel + ")");
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void enableFeature(FeatureFlag flag) {
        FEATURES.add(flag);
    }

    public static void disableFeature(FeatureFlag flag) {
        FEATURES.remove(flag);
    }

    /** Records one custom event; the agent would send it with the next harvest. */
    public static boolean recordCustomEvent(String eventType, String eventName, Map<String, Object> attributes) {
        if (!started) {
            return false;
        }
        Map<String, Object> event = new HashMap<>(attributes == null ? Collections.emptyMap() : attributes);
        event.put("eventType", eventType);
        event.put("name", eventName);
        Log.d(TAG, "custom event " + event);
        return true;
    }

}
