/*
 * Holds shared string constants: log tag prefixes, package names of related system apps,
 * theme-manager content URIs, lock wallpaper authorities and the URIs used to restore super
 * wallpapers to default. Apart from two values fixed at class initialisation, nothing here has
 * behaviour.
 */
package com.miui.miwallpaper.utils;

import miui.os.Build;

public class WallpaperConstants {

    public static final String TAG = "MiuiWallpaper-";

    public static final String LINKAGE_TAG = "linkageVideo-";

    /**
     * 主题商店包名
     */
    public static final String PACKAGE_NAME_THEME_MANAGER = "com.android.thememanager";

    public static final String PACKAGE_NAME_MIUI_HOME = "com.miui.home";

    public static final String PACKAGE_NAME_DESK_CLOCK = "com.android.deskclock";

    public static final String PACKAGE_NAME_GALLERY = "com.miui.gallery";

    public static final String PACKAGE_NAME_SYSTEM_UI = "com.android.systemui";

    public static final String PACKAGE_NAME_SYSTEM_UI_EDITOR = "com.miui.aod";

    public static final String PACKAGE_NAME_IN_CALL = "com.android.incallui";

    /**
     * Picked once from Build.IS_INTERNATIONAL_BUILD when the class loads, so the value cannot
     * change while the process runs.
     */
    public static final String FASHION_GALLERY_PKG_NAME = Build.IS_INTERNATIONAL_BUILD ? "com.miui.android.fashiongallery" : "com.mfashiongallery.emag";

    /**
     * Holds two launcher package names; the first is the same string as PACKAGE_NAME_MIUI_HOME.
     */
    public static final String[] PACKAGE_NAME_LAUNCHER = new String[]{PACKAGE_NAME_MIUI_HOME, "com.mi.android.globallauncher"};

    /**
     * 主题 OTA 更新 Provider
     */
    public static final String THEME_OTA_UPDATE_PROVIDER = "content://com.android.thememanager.otaupdate.provider";
    /**
     * 检查系统版本 Authority
     */
    public static final String THEME_CHECK_MIUI_VERSION = "content://com.android.thememanager.check_miui_version";

    public static final String APPLY_THEME_SET_LOCK_MAML_WALLPAPER_AUTHORITY = "com.android.thememanager.set_lock_maml_wallpaper";

    /**
     * These four lock authorities carry the same strings as the matching constants in
     * WallpaperAuthorityUtil, so a comparison gives the same result with either class's constant.
     */
    public static final String APPLY_THEME_LOCK_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lockwallpaper";

    public static final String APPLY_THEME_SET_LOCK_WALLPAPER_AUTHORITY = "com.android.thememanager.set_lockwallpaper";

    public static final String APPLY_THEME_LOCK_LIVE_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lock_live_wallpaper";

    public static final String APPLY_THEME_LOCK_VIDEO_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lock_video_wallpaper";

    /**
     * AOD 超级壁纸恢复默认 Uri
     */
    public static final String AOD_NOTIFY_SUPERWALLPAPER_RESTORE_DEFAULT = "content://com.miui.aod.superwallpaper";
    /**
     * Theme 超级壁纸恢复默认通知 Uri
     */
    public static final String THEME_NOTIFY_SUPERWALLPAPER_RESTORE_DEFAULT = "content://com.android.thememanager.notify_theme_superwallpaper_restore_default";
}
