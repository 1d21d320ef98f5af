/*
 * Decides once per process whether the super-wallpaper feature is on, and caches the answer in two
 * static flags. The first check is a boolean resource. If that is false, the feature is on only
 * when the device name from `miui.os.Build` appears in a string-array resource.
 */
package com.miui.superwallpaper;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import miui.os.Build;

public class SuperWallpaperUtils {
    private static boolean sHasInit = false;
    private static boolean sEnableSuperWallpaper = false;

    private SuperWallpaperUtils() {
    }

    public static boolean enableSuperWallpaper(Context context) {
        if (sHasInit) {
            return sEnableSuperWallpaper;
        }
        // Every later call returns the cached value and ignores its context.
        sEnableSuperWallpaper = initEnableSuperWallpaper(context);
        sHasInit = true;
        return sEnableSuperWallpaper;
    }

    private static boolean initEnableSuperWallpaper(Context context) {
        if (context.getResources().getBoolean(R.bool.enable_super_wallpaper)) {
            return true;
        }
        String[] deviceList = context.getResources().getStringArray(R.array.enable_super_wallpaper_device);
        HashSet<String> deviceSet = new HashSet<>(Arrays.asList(deviceList));
        return deviceSet.contains(Build.DEVICE);
    }

}
