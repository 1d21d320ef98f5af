/*
 * Asks the theme manager app's content provider to switch to its next auto-change wallpaper, but
 * only on international builds and only when that app's manifest metadata opts in.
 * updateAutoChangeWallpaper first checks a static in-progress flag and super save mode. It then
 * reads the metadata pair from getThemeSupportScreenOnResult and calls the provider with a
 * screen_on flag in a Bundle. The flag is raised before the provider call and cleared in finally,
 * so a request that arrives while a call is running is logged and dropped.
 */
package com.miui.miwallpaper.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.manager.WallpaperServiceController;

import miuix.os.Build;
import miuix.util.Log;

public class ThemeWallpaperHelper {
    private static final String TAG = "ThemeWallpaperHelper";

    private static final String THEME_PACKAGE_NAME = "com.android.thememanager";

    private static final String AUTO_CHANGE_WALLPAPER_URI = "content://com.android.thememanager.theme_auto_change_wallpaper";
    private static final String AUTO_CHANGE_WALLPAPER_METHOD = "change_wallpaper";
    private static final String KEY_PARAM_SCREEN_ON = "screen_on";

    /**
     * Raised only around the provider call; while it is true, every updateAutoChangeWallpaper call
     * returns early without contacting the theme app.
     */
    private static volatile boolean mIsChangingAutoWallpaper = false;

    public static void updateAutoChangeWallpaper(Context context, boolean screenOn) {
        if (!Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        if (mIsChangingAutoWallpaper || WallpaperServiceController.getInstance().isSuperSaveModeOn()) {
            Log.getFullLogger(context).info(TAG, "updateAutoChangeWallpaper, mIsChangingAutoWallpaper = " + mIsChangingAutoWallpaper);
            return;
        }
        // first says whether the metadata key exists at all, and second holds its boolean value.
        Pair<Boolean, Boolean> themeSupportScreenOnPair = getThemeSupportScreenOnResult();
        boolean isThemeSupportScreenOn = themeSupportScreenOnPair.first;
        if (!isThemeSupportScreenOn) {
            Log.getFullLogger(context).info(TAG, "the theme does not support auto change wallpaper");
            return;
        }
        boolean isSupportScreenOn = themeSupportScreenOnPair.second;
        // A screen-off request (screenOn false) goes ahead whenever the key exists, while a
        // screen-on request also needs the value to be true. For example, with the key present and
        // set to false, a screen-off call reaches the provider and a screen-on call is dropped.
        if (screenOn && !isSupportScreenOn) {
            Log.getFullLogger(context).info(TAG, "the theme does not support the screen on event");
            return;
        }
        try {
            mIsChangingAutoWallpaper = true;
            ContentResolver contentResolver = context.getContentResolver();
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_PARAM_SCREEN_ON, screenOn);
            contentResolver.call(Uri.parse(AUTO_CHANGE_WALLPAPER_URI), AUTO_CHANGE_WALLPAPER_METHOD, null, bundle);
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "updateAutoChangeWallpaper fail", e);
        } finally {
            // Cleared in finally so that a failed provider call cannot leave the flag raised and
            // block every later request.
            mIsChangingAutoWallpaper = false;
        }
    }

    /**
     * Starts from (false, false) and keeps that result when the package is not installed or any
     * exception is thrown, because the catch only logs. Both values are set only when the key is
     * present in the metadata bundle.
     */
    private static Pair<Boolean, Boolean> getThemeSupportScreenOnResult() {
        String supportScreenOnKey = "com_android_thememanager_support_screen_on";
        boolean hasValueFlag = false;
        boolean supportScreenOnValue = false;
        try {
            PackageManager packageManager = MiWallpaperApplication.getInstance().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(THEME_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData.containsKey(supportScreenOnKey)) {
                hasValueFlag = true;
                supportScreenOnValue = applicationInfo.metaData.getBoolean(supportScreenOnKey, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "getThemeSupportScreenOnResult fail", e);
        }
        return new Pair<>(hasValueFlag, supportScreenOnValue);
    }

    public static String getThemePackageName() {
        return THEME_PACKAGE_NAME;
    }
}
