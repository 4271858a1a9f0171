/*
 * Reads this phone's brand, model and Android release from Build, and the app's versionName
 * through PackageManager.
 */
package com.landanor.guosimsdktwo.until;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * This phone's brand, model, Android version and the app's versionName, sent with unlock records.
 */
public class GetDeviceInfoUtils {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package gives an empty string instead of throwing
            // to the caller.
            return "";
        }
    }
}
