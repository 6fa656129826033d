/*
 * Flattens a JSON object string into a map of string values, and turns a null string into the JSON
 * null marker for building JSON.
 */
package com.cyratra.flutter.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

@Instrumented
public class TBLJSONUtils {
    private static final String TAG = TBLJSONUtils.class.getSimpleName();

    @Nullable
    public static HashMap<String, String> convertJsonToMap(String jsonString) {
        // Null and empty input both return null without attempting to parse.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            HashMap<String, String> map = new HashMap<>();

            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysIterator = jsonObject.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // optString turns each value into text, so a number or a nested object is stored
                // as its JSON text; for example, parsing {"a":1} maps a to "1".
                map.put(key, jsonObject.optString(key));
            }

            return map;
        }
        catch (Exception exception)
        {
            // Malformed JSON is logged and falls through to return null, the same result as empty
            // input.
            LogInstrumentation.e(TAG, String.format("Failed to create JSONObject, received message %s",
                    exception.getLocalizedMessage()), exception );
        }

        return null;
    }

    public static Object getJsonNullIfNeeded(String key) {
        // JSONObject.NULL lets a missing value be put as an explicit JSON null instead of the put
        // dropping the key.
        return key==null ? JSONObject.NULL : key;
    }
}
