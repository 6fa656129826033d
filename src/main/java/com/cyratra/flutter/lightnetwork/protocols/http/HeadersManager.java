package com.cyratra.flutter.lightnetwork.protocols.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the response headers that requests marked with TrackHeader read, by group and header key.
 * Only the latest value of each key is kept.
 */
public class HeadersManager {
    private final Map<String, Map<String, String>> mTrackedHeadersByGroup = new HashMap<>();

    synchronized void trackHeader(String group, String key, String value) {
        if (value == null) {
            return;
        }
        Map<String, String> groupHeaders = mTrackedHeadersByGroup.get(group);
        if (groupHeaders == null) {
            groupHeaders = new HashMap<>();
            mTrackedHeadersByGroup.put(group, groupHeaders);
        }
        groupHeaders.put(key, value);
    }

    /**
     * Returns a copy, empty when the group has no tracked header yet.
     */
    public synchronized Map<String, String> getTrackedHeaders(String group) {
        Map<String, String> groupHeaders = mTrackedHeadersByGroup.get(group);
        return groupHeaders == null ? new HashMap<String, String>() : new HashMap<>(groupHeaders);
    }
}
