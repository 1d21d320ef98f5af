/*
 * Reads package data from PackageManager: the long version code of this or another package, and an
 * integer metadata value published by launcher packages. Failed lookups are logged rather than
 * thrown and give fallback values: 0 for the version code and -1 for the metadata.
 */
package com.miui.miwallpaper.fashiongallery.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miui.miwallpaper.utils.WallpaperConstants;

import miuix.util.Log;

public class PackageUtils {

    private static final String TAG = "MiuiWallpaper-PackageUtils";

    private PackageUtils() {

    }

    public static long getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * A package that is not installed gives 0, after its stack trace is printed.
     */
    public static long getVersionCode(Context context, String name) {
        long versionCode = 0L;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(name,
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Checks each package in PACKAGE_NAME_LAUNCHER in order and returns the first value of the
     * metadata key that is not -1. A package is skipped when it is missing, has no metadata or
     * lacks the key. Example: if the first package is not installed and the second stores 3, the
     * result is 3. A stored -1 counts as absent. When no package matches, an error is logged and
     * -1 is returned.
     */
    public static int getMiuiHomeVersionToWallpaper(Context context) {
        int res = -1;
        for (String pkg : WallpaperConstants.PACKAGE_NAME_LAUNCHER) {
            try {
                Bundle bundle = context.getPackageManager().getApplicationInfo(pkg,
                        PackageManager.GET_META_DATA).metaData;
                if (bundle != null) {
                    res = bundle.getInt("com.miui.wallpaper.version_to_wallpaper", -1);
                    if (res != -1) {
                        Log.getLogcatLogger().info(TAG, "getMiuiHomeVersionToWallpaper from " + pkg + " res = " + res);
                        return res;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "get meta data fail from " + pkg);
            }
        }
        Log.getLogcatLogger().error(TAG, "This shouldn't happen getMiuiHomeVersionToWallpaper fail!");
        return res;
    }
}
