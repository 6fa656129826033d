/*
 * Base for collector events. getJsonBody assembles the fields that every event shares, and
 * subclasses supply getEventType and getTag and extend the returned object with their own keys.
 * Device id, app version, app id and plugin version are added only when available. The app fields
 * need the application context held by the shared context manager, which the TBLKustoHandler
 * constructor sets.
 */
package com.cyratra.flutter.kusto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.TBLTaboolaContextManager;
import com.cyratra.flutter.utils.TBLJSONUtils;
import com.cyratra.flutter.utils.TBLSdkDetailsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public abstract class TBLKustoRequest {

    private static final String ANDROID = "Android";
    private static final String APP_ID = "appid";
    private static final String APP_NAME = "app";
    private static final String APP_VERSION = "app_version";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_MODEL = "model";
    /**
     * Time part renders as, for example, 14:05:09.123+0200 for a zone two hours ahead of UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String EVENT_TYPE = "event_type";
    private static final String OS = "os_name";
    private static final String OS_VERSION = "os_version";
    private static final String SDK_VERSION = "sdk_version";
    private static final String TIME = "time";
    private static final String X_PLATFORM_KEY = "xPlatform";
    private static final String FLUTTER = "Flutter";
    private static final String TAG = "TBLKustoRequest";

    public abstract String getEventType();

    /**
     * Throws JSONException from put; the subclasses shown catch it and fall back to an empty
     * object.
     */
    public JSONObject getJsonBody() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A missing device id or plugin version leaves its key out instead of storing a null.
        String deviceId = TBLSdkDetailsHelper.getDeviceId();
        if (deviceId != null) {
            jsonObject.put(DEVICE_ID, TBLJSONUtils.getJsonNullIfNeeded(deviceId));
        }
        jsonObject.put(EVENT_TYPE, getEventType());
        // A new formatter is made on each call and formats in the device's default time zone;
        // Locale.US fixes the digits and symbols whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        jsonObject.put(TIME, sdf.format(new Date(System.currentTimeMillis())));

        Context appContext = TBLTaboolaContextManager.getInstance().getApplicationContext();
        // Without a context, the app version, app id and app name are skipped, but the rest of the
        // body is still built.
        if (appContext == null) {
            LogInstrumentation.d(TAG, "Could not add PackageInfo to request, app context is null.");
        } else {
            PackageInfo packageInfo = TBLSdkDetailsHelper.getPackageInfo(appContext);
            if (packageInfo != null) {
                jsonObject.put(APP_VERSION, TBLJSONUtils.getJsonNullIfNeeded(packageInfo.versionName));
                jsonObject.put(APP_ID, TBLJSONUtils.getJsonNullIfNeeded(packageInfo.packageName));
            }
        }

        String pluginVersion = TBLSdkDetailsHelper.getPluginVersion();
        if (pluginVersion != null) {
            jsonObject.put(SDK_VERSION, TBLJSONUtils.getJsonNullIfNeeded(pluginVersion));
        }

        if (appContext == null) {
            LogInstrumentation.d(TAG, "Could not add Application name to request, app context is null.");
        } else {
            // App and device names are HTML-escaped, so "A&B" is sent as "A&amp;B".
            jsonObject.put(APP_NAME, TextUtils.htmlEncode(TBLSdkDetailsHelper.getApplicationName(appContext)));
        }

        // The device model, OS name and version, and the platform marker don't depend on the
        // context and are always added.
        jsonObject.put(DEVICE_MODEL, TextUtils.htmlEncode(TBLSdkDetailsHelper.getDeviceName()));
        jsonObject.put(OS, ANDROID);
        jsonObject.put(OS_VERSION, Build.VERSION.RELEASE);
        jsonObject.put(X_PLATFORM_KEY, FLUTTER);
        return jsonObject;
    }

    public abstract String getTag();
}
