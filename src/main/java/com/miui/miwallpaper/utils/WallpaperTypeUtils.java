/*
 * Maps wallpaper type strings such as "image", "video", "sensor" and "linkage_video" to behaviour:
 * classification predicates, the choice of engine for the home or lock screen, and whether the
 * keyguard wallpaper window should show. The placeholder type "default" is first replaced by the
 * device's overlay default type, read once from resources at class load, so each converting method
 * sees a concrete type. getEngineService also writes a secure setting that marks whether the lock
 * screen is dynamic. checkOverlayTypeChanged remembers the last overlay type in shared preferences
 * to detect a changed default.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.R;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.wallpaperservice.impl.StreamingImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopLinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopSensorEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardLinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardSensorEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardStreamImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardVideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardVideoEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;

import miuix.util.Log;

public class WallpaperTypeUtils {
    private static final String TAG = "WallpaperTypeUtils";
    private static final String KEY_IS_DYNAMIC_LOCK_SCREEN_SHOW = "is_dynamic_lockscreen_shown";

    //默认主题支持深色模式
    public static final boolean OVERLAY_WALLPAPER_ENABLE_DARK = getOverlayWallpaperEnableDark();
    //设备默认壁纸类型
    public static final String OVERLAY_WALLPAPER_TYPE = getOverlayWallpaperType();

    /**
     * Only the exact string "default" is replaced; other values, including null and empty, pass
     * through unchanged. Example: with an overlay type of "video", "default" becomes "video".
     */
    public static String convertWallpaperType(String wallpaperType) {
        if ("default".equals(wallpaperType)) {
            return OVERLAY_WALLPAPER_TYPE;
        }
        return wallpaperType;
    }

    public static boolean isImageType(String wallpaperType) {
        // The empty check comes before the switch because switching on a null string throws.
        if (TextUtils.isEmpty(wallpaperType)) return false;
        wallpaperType = convertWallpaperType(wallpaperType);
        switch (wallpaperType) {
            case "image":
            case "dark":
            case "depth_blur":
            case "super_save_power":
            case "gallery":
                return true;
            default:
                return false;
        }
    }

    public static boolean isVideoType(String wallpaperType) {
        wallpaperType = convertWallpaperType(wallpaperType);
        return "video".equals(wallpaperType) || "video_gallery".equals(wallpaperType);
    }

    public static boolean isSensorType(String wallpaperType) {
        wallpaperType = convertWallpaperType(wallpaperType);
        return "sensor".equals(wallpaperType);
    }

    /**
     * Order matters: a "video" with effect type 10 for its screen gets a depth engine first, then
     * image types go to streaming engines when streaming is visible, and only then does the type
     * switch run. Example: a lock-screen "video" with lock effect 7 skips the depth branch and
     * ends at KeyguardVideoEngineImpl.
     */
    public static EngineService getEngineService(Context context, String wallpaperType, boolean isLockScreen, int mScreenOffType) {
        wallpaperType = convertWallpaperType(wallpaperType);

        if (isLockScreen) {
            // Runs on every lock-screen engine creation with the already converted type, so the
            // secure flag follows the most recent lock type chosen here.
            registerKeyguardVideoTypeForFW(context, wallpaperType);
        }
        int lockEffectType = WallpaperServiceController.getInstance().getEffectType(WallpaperManager.FLAG_LOCK);
        int homeEffectType = WallpaperServiceController.getInstance().getEffectType(WallpaperManager.FLAG_SYSTEM);
        Log.d("VideoDepth", "WallpaperTypeUtils##getEngineService: wallpaperType = " + wallpaperType + ", isLockScreen = " + isLockScreen +", which = " + mScreenOffType + ", homeEffectType = " + homeEffectType + ", lockEffectType =" + lockEffectType);

        // effect type 10: video depth effect
        if ("video".equals(wallpaperType)) {
            // A "video" whose effect type 10 belongs to the other screen does not match here and
            // falls through to the ordinary video engine.
            if (isLockScreen && lockEffectType == 10) {
                return new KeyguardVideoDepthEngineImpl(context);
            } else if (!isLockScreen && homeEffectType == 10) {
                return new DesktopVideoDepthEngineImpl(context);
            }

        }

        // Streaming applies only to image types, so "sensor" or "video" never get a streaming
        // engine, even when streaming is visible.
        if (EffectUtils.isCanBeSeeStreaming()
                && isImageType(wallpaperType)) {
            return isLockScreen ? new KeyguardStreamImageEngineImpl(context) : new StreamingImageEngineImpl(context);
        }
        switch (wallpaperType) {
            case "sensor":
                return isLockScreen ? new KeyguardSensorEngineImpl(context) : new DesktopSensorEngineImpl(context);
            case "video_gallery":
            case "video":
                return isLockScreen ? new KeyguardVideoEngineImpl(context) : new DesktopVideoEngineImpl(context);
            case "linkage_video":
                return isLockScreen ? new KeyguardLinkageVideoEngine(context, mScreenOffType) : new DesktopLinkageVideoEngine(context, mScreenOffType);
            // Every other type, including image types when streaming is off, "maml" and
            // "super_wallpaper", gets the plain image engine.
            default:
                return isLockScreen ? new KeyguardImageEngineImpl(context) : new DesktopImageEngineImpl(context);
        }
    }

    /**
     * Decides in three stages: below Android V in CTS mode, hide; when the live picker is showing
     * the keyguard, show only while the user is still locked; otherwise decide from the lock
     * wallpaper id and the live wallpaper info.
     */
    public static boolean needShowKeyguardWindow(String wallpaperType, Context context) {
        if (!SystemBuildUtil.IS_ANDROID_V_AT_LEAST && CTSUtils.isInCTSMode()) {
            Log.getFullLogger(context).info(TAG, "needShowKeyguardWindow, in cts mode, hide keyguard window");
            return false;
        }

        if (WallpaperServiceController.getInstance().isLivePickerKeyguard()) {
            UserManager userManager = context.getSystemService(UserManager.class);
            boolean userLock = userManager != null && !userManager.isUserUnlocked();
            LogXKt.i(TAG, "needShowKeyguardWindow userManager=" + userManager + " userLock=" + userLock);
            return userLock;
        }

        wallpaperType = convertWallpaperType(wallpaperType);
        WallpaperManager wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        int wallpaperId = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK);
        Log.getFullLogger(context).info(TAG, "needShowKeyguardWindow wallpaperId = " + wallpaperId);
        // When the lock wallpaper id is non-negative or there is no live wallpaper info, every
        // type but "super_wallpaper" shows the window; otherwise only gallery types or a lock
        // change made by the AOD package do.
        if (wallpaperId >= 0 || wallpaperManager.getWallpaperInfo() == null) {
            return !"super_wallpaper".equals(wallpaperType);
        }
        return TextUtils.equals("gallery", wallpaperType)
                || TextUtils.equals("video_gallery", wallpaperType)
                || ("com.miui.aod").equals(SystemSettingUtils.getWallpaperChangePackage(WallpaperManager.FLAG_LOCK));
    }

    public static boolean isUniversalWallpaperEnable(String wallpaperType) {
        wallpaperType = convertWallpaperType(wallpaperType);
        switch (wallpaperType) {
            case "maml":
            case "super_wallpaper":
                return false;
            default:
                return true;
        }
    }

    public static String getDefaultWallpaperType() {
        return "default";
    }

    /**
     * 获取overlay修改后的默认壁纸类型
     */
    public static String getOverlayWallpaperType() {
        // Reads OVERLAY_WALLPAPER_ENABLE_DARK, which is initialised before OVERLAY_WALLPAPER_TYPE
        // only because it is declared first; swapping the two declarations would make this read
        // false. An "image" overlay becomes "dark" when dark mode is supported and the default
        // dark wallpaper file exists.
        String overlayType = MiWallpaperApplication.getInstance().getResources().getString(R.string.default_wallpaper_type);
        if (overlayType.equals("image")) {
            boolean isDefaultDarkWallpaperFileExits = MiuiWallpaperPathUtils.isDefaultDarkWallpaperFileExits();
            Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "overlay default enable dark = " + OVERLAY_WALLPAPER_ENABLE_DARK + ", isDefaultDarkWallpaperFileExits = " + isDefaultDarkWallpaperFileExits + " overlayType = " + overlayType);
            if (OVERLAY_WALLPAPER_ENABLE_DARK && isDefaultDarkWallpaperFileExits) {
                overlayType = "dark";
            }
        }
        return overlayType;
    }

    public static boolean getOverlayWallpaperEnableDark() {
        return MiWallpaperApplication.getInstance().getResources().getBoolean(R.bool.default_wallpaper_support_dark_mode);
    }

    /**
     * Only "sensor" and "video" set the flag to 1; "video_gallery" and "linkage_video" set 0, and
     * the write happens even when the value is unchanged.
     */
    public static void registerKeyguardVideoTypeForFW(Context context, String wallpaperType) {
        switch (wallpaperType) {
            case "sensor":
            case "video":
                Settings.Secure.putInt(context.getContentResolver(), KEY_IS_DYNAMIC_LOCK_SCREEN_SHOW, 1);
                break;
            default:
                Settings.Secure.putInt(context.getContentResolver(), KEY_IS_DYNAMIC_LOCK_SCREEN_SHOW, 0);
                break;
        }
    }

    /**
     * There is no conversion here, so "default" returns false even when the overlay default is a
     * video type.
     */
    public static boolean isVideoResourceType(String wallpaperType) {
        return "linkage_video".equals(wallpaperType)
                || "video".equals(wallpaperType)
                || "video_gallery".equals(wallpaperType)
                || "sensor".equals(wallpaperType);
    }

    /**
     * Stores the current overlay type on every call, so only the first call after a change reports
     * it. Example: with "image" stored and the overlay now "video", this returns true and saves
     * "video", and the next call returns false. A missing stored value also returns true.
     */
    public static boolean checkOverlayTypeChanged(Context context) {
        SharedPreferences sp = PreferenceUtils.getDefaultSharedPreferences(context);
        String key = "pref_key_last_overlay_type";
        String lastType = sp.getString(key, null);
        String currentType = OVERLAY_WALLPAPER_TYPE;
        sp.edit().putString(key, currentType).apply();
        return TextUtils.isEmpty(lastType) || !currentType.equals(lastType);
    }
}
