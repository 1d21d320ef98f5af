/*
 * Caches two version numbers in static fields: init reads the home launcher's value through
 * PackageUtils and the framework's from the global setting "framework_version_to_wallpaper", and
 * the getters return them. Both stay -1 until init runs, and -1 is also the framework value when
 * the setting is absent, so minimum-version checks treat it as unsupported.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.provider.Settings;

import com.miui.miwallpaper.fashiongallery.utils.PackageUtils;

public class WallpaperConfig {

    private static final String TAG = "MiuiWallpaper-WallpaperConfig";
    /**
     * 响应配置版本号
     */
    private static int sLauncherVersionToWallpaper = -1;

    /**
     * Framework 版本控制
     */
    private static int sFrameworkVersionToWallpaper = -1;

    public static void init(Context context) {
        sLauncherVersionToWallpaper = PackageUtils.getMiuiHomeVersionToWallpaper(context);
        sFrameworkVersionToWallpaper = Settings.Global.getInt(context.getContentResolver(), "framework_version_to_wallpaper", -1);
    }

    public static int getLauncherVersionToWallpaper() {
        return sLauncherVersionToWallpaper;
    }

    public static int getFrameworkVersionToWallpaper() {
        return sFrameworkVersionToWallpaper;
    }
}
