package com.cyratra.flutter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.TBLTaboolaContextManager;

/**
 * Details of the device, the app and this plugin that Kusto events carry.
 */
public class TBLSdkDetailsHelper {
    private static final String TAG = TBLSdkDetailsHelper.class.getSimpleName();
    private static final String PLUGIN_VERSION = "1.0.0";

    /**
     * The cached advertising id, or null when none is cached.
     */
    public static String getDeviceId() {
        return TBLIdfaSharedPrefUtil.getCachedAdvertisingId(TBLTaboolaContextManager.getInstance().getApplicationContext());
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogInstrumentation.e(TAG, "getPackageInfo | " + e.getLocalizedMessage());
            return null;
        }
    }

    public static String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Manufacturer and model, such as "Google Pixel 8"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
