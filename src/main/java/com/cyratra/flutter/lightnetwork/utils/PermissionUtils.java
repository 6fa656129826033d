/*
 * Reports whether the running app holds a given Android permission.
 */
package com.cyratra.flutter.lightnetwork.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils
{
    public static boolean isPermissionGranted(Context context, String permission)
    {
        final int checkSelfPermissionResult;
        // Passing this process's own pid and uid asks about the app itself rather than about some
        // calling process.
        checkSelfPermissionResult = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        return PackageManager.PERMISSION_GRANTED == checkSelfPermissionResult;
    }
}
