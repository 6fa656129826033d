/*
 * Caches an advertising id string in the app's private shared preferences and reads it back,
 * logging each read. Typed private getters and putters all go through one preferences file. Each
 * of them treats a null context as a no-op: reads return the supplied default and writes store
 * nothing.
 */
package com.cyratra.flutter.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class TBLIdfaSharedPrefUtil {
    private static final String TAG = TBLIdfaSharedPrefUtil.class.getSimpleName();
    private static final String SHARED_PREFS_KEY = "com.cyratra.android.SHARED_PREFERENCES_KEY";
    private static final String ADVERTISING_ID_SHARED_PREFS_KEY = "com.cyratra.android.ADVERTISING_ID_SHARED_PREFERENCES_KEY";
    private static final String LIMITED_AD_TRACKING_SHARED_PREFS_KEY = "com.cyratra.android.LIMITED_TRACKING_SHARED_PREFERENCES_KEY";

    private static String getString(Context context, String key, String defaultValue) {
        return context == null ? defaultValue : getPreferences(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        if (context ==  null) {
            return;
        }
        // apply updates the in-memory value at once and writes to disk asynchronously, so a
        // following read already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Resolving through the application context means whatever Context a caller passes, it
        // reaches the same preferences file.
        return context.getApplicationContext().
                getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return context == null ? defaultValue : getPreferences(context).getInt(key, defaultValue);
    }

    private static void putInt(Context context, String key, int value) {
        if (context ==  null) {
            return;
        }
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static long getLong(Context context, String key, long defaultValue) {
        return context == null ? defaultValue : getPreferences(context).getLong(key, defaultValue);
    }

    private static void putLong(Context context, String key, long value) {
        if (context ==  null) {
            return;
        }
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static String getCachedAdvertisingId(Context context) {
        // Null comes back both when nothing has been stored and when context is null.
        String id = getString(context, ADVERTISING_ID_SHARED_PREFS_KEY, null);
        // The id value itself is written to the debug log on every read.
        LogInstrumentation.d(TAG, "getCachedAdvertisingId :: id = " + id);
        return id;
    }

    public static void setCachedAdvertisingId(Context context, String advertisingId) {
        // Putting a null value removes the key, after which reads return null again.
        putString(context, ADVERTISING_ID_SHARED_PREFS_KEY, advertisingId);
    }
}
