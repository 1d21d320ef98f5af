/*
 * Runs once per launch to detect a system or MIUI upgrade and migrate wallpaper state across it.
 * checkUpdate compares the version codes saved in device-protected preferences with the running
 * build and picks one of two paths. The first path handles MIUI or Android version bumps: it
 * refreshes colors, clears stale defaults and resets super wallpapers when moving to Android V.
 * The second path is a one-time restore for an upgrade to Android T. It builds a RestoreData for
 * the home screen and one for the lock screen, then replays them through a MiuiWallpaperManager on
 * the controller's worker thread. Which 1 and 2 are used for the home and lock wallpaper
 * throughout, matching WallpaperManager's FLAG_SYSTEM and FLAG_LOCK.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.core.os.UserManagerCompat;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.material.utils.MiuiWallpaperColors;
import com.miui.miwallpaper.server.DataXMLUtils;
import com.miui.miwallpaper.server.MiuiWallpaperData;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import miui.content.res.ThemeResources;
import miui.os.Build;
import miui.os.UserHandle;

import miuix.provider.ExtraSettings;
import miuix.util.Log;

public class OTAUtils {

    private static final String TAG = "MiuiWallpaper-OTA";

    /**
     * Stripped from a super wallpaper service's simple class name to get the short name used as a
     * fallback settings key in getSuperWallpaperHomePosition.
     */
    private static final String SUPER_WALLPAPER_SUFFIX = "SuperWallpaper";

    /**
     * The five service class names that restoreDesktopWallpaper maps to the "super_wallpaper"
     * type; a live wallpaper with any other unlisted service name yields a RestoreData with no
     * type.
     */
    private static final String SNOW_MOUNTAIN = "com.miui.miwallpaper.snowmountain.superwallpaper.SnowmountainSuperWallpaper";
    private static final String SATURN = "com.miui.miwallpaper.saturn.superwallpaper.SaturnSuperWallpaper";
    private static final String GEOMETRY = "com.miui.miwallpaper.geometry.superwallpaper.GeometrySuperWallpaper";
    private static final String MARS = "com.miui.miwallpaper.mars.superwallpaper.MarsSuperWallpaper";
    private static final String EARTH = "com.miui.miwallpaper.earth.superwallpaper.EarthSuperWallpaper";
    /**
     * restoreDesktopWallpaper compares the active live wallpaper's service name against this and
     * the next two names to choose maml, video or gallery restore.
     */
    private static final String MAML_WALLPAPER_SERVICE_NAME = "com.miui.miwallpaper.MiWallpaper";
    private static final String THEME_VIDEO_WALLPAPER_SERVICE_NAME = "com.android.thememanager.service.VideoWallpaperService";
    private static final String DYNAMIC_GALLERY_WALLPAPER_SERVICE_NAME = "com.mfashiongallery.emag.wallpaper.DesktopWallpaperService";
    // 说明： desktop ： 桌面壁纸
    // lock   ： 锁屏壁纸
    private static final String TYPE_DEFAULT = "type_default";

    /**
     * Lock-screen authority that isDefaultKeyguardWallpaperLimitS and restoreLockScreenWallpaper
     * read as "no custom lock provider"; it is treated as default only when MI_LOCK_WALLPAPER is
     * absent.
     */
    private static final String APPLY_HOME_NONE_PROVIDER_AUTHORITY = "com.miui.home.none_provider";
    /**
     * Root for the video, sensor and per-user dark-mode image paths below; every later path is
     * this string plus a relative suffix.
     */
    private static final String WALLPAPER_MAGIC_DIR = FileUtils.normalizeDirectoryName(ThemeResources.THEME_MAGIC_PATH);
    /**
     * Lock and desktop video files and their thumbnails; restore code pairs each video with its
     * own thumbnail as imagePath.
     */
    private static final String LOCK_VIDEO_FILE = WALLPAPER_MAGIC_DIR + "video/video_wallpaper.mp4";
    private static final String LOCK_VIDEO_THUMB_FILE = WALLPAPER_MAGIC_DIR + "video/video_wallpaper_thumbnail.jpg";
    private static final String DESKTOP_VIDEO_FILE = WALLPAPER_MAGIC_DIR + "video/video_wallpaper_desktop.mp4";
    private static final String DESKTOP_VIDEO_THUMB_FILE = WALLPAPER_MAGIC_DIR + "video/video_wallpaper_desktop_thumbnail.jpg";
    /**
     * Sensor wallpaper sources; restore code stores the large thumbnail as imageNormalPath and the
     * small one as imageDarkPath.
     */
    private static final String SENSOR_FILE = WALLPAPER_MAGIC_DIR + "video/video_sensor.mp4";
    private static final String SENSOR_LARGE_IMG_PATH = WALLPAPER_MAGIC_DIR + "video/sensor_wallpaper_thumbnail.jpg";
    private static final String SENSOR_SMALL_IMG_PATH = WALLPAPER_MAGIC_DIR + "video/sensor_wallpaper_thumbnail_small.jpg";
    private static final String LOCK_WALLPAPER_IMAGE_NAME = "lock_wallpaper";
    private static final String DESKTOP_WALLPAPER_IMAGE_NAME = "desktop_wallpaper";
    /**
     * Gallery lock authority that restoreLockScreenWallpaper accepts, along with
     * PROVIDER_URI_LOCK_MAGAZINE_DEFAULT, as a sign that the lock screen shows a gallery image.
     */
    public static final String AUTHORITY_GALLERY_SET_LOCK_WALLPAPER = "com.xiaomi.tv.gallerylockscreen.set_lockwallpaper";
    private static final String PROVIDER_URI_LOCK_SCREEN_MAGAZINE_GLOBAL = "com.miui.android.fashiongallery.lockscreen_magazine_provider";
    private static final String PROVIDER_URI_LOCK_SCREEN_MAGAZINE_CN = "com.xiaomi.tv.gallerylockscreen.lockscreen_magazine_provider";
    /**
     * Chosen once at class load from the build flag, so international builds match the global
     * magazine authority and others match the CN one.
     */
    private static final String PROVIDER_URI_LOCK_MAGAZINE_DEFAULT = Build.IS_INTERNATIONAL_BUILD ? PROVIDER_URI_LOCK_SCREEN_MAGAZINE_GLOBAL : PROVIDER_URI_LOCK_SCREEN_MAGAZINE_CN;
    /**
     * Name of the SharedPreferences file in device-protected storage that holds the three
     * last-seen version codes below.
     */
    private static final String KEY_MI_WALLPAPER = "mi_super_wallpaper_shared_pref";
    /**
     * Secure-settings keys read only on tablet or fold devices upgraded from old version 13; an
     * empty value or TYPE_DEFAULT means the default wallpaper.
     */
    private static final String KEY_KEYGUARD_WALLPAPER_TYPE = "large_screen_keyguard_wallpaper_type";
    private static final String KEY_DESKTOP_WALLPAPER_TYPE = "large_screen_wallpaper_type";
    /**
     * Last-handled version codes; a missing key reads as 0, which checkUpdate and the update
     * handlers treat as "never recorded".
     */
    private static final String KEY_MIUI_VERSION = "pref_key_current_miui_version_code";
    private static final String KEY_OS_MIUI_VERSION = "pref_key_os_miui_version_code";
    private static final String KEY_ANDROID_VERSION = "pref_key_current_android_version_code";
    /**
     * System default lock video and its thumbnail, used when the lock authority is
     * APPLY_HOME_NONE_PROVIDER_AUTHORITY and this video file exists.
     */
    private static final String DEFAULT_LOCK_VIDEO_THUMB_FILE = "/system/media/lockscreen/video/video_wallpaper_thumbnail.jpg";
    private static final String DEFAULT_LOCK_VIDEO_FILE = "/system/media/lockscreen/video/video_wallpaper.mp4";
    /**
     * Appended to a full service class name, or to its capitalised short name, to form the
     * Settings.Secure key holding the super wallpaper's home preview position.
     */
    private static final String SUPER_WALLPAPER_HOME_POSITION = "_super_wallpaper_home_position";
    /**
     * Legacy lock image; getKeyguardImagePath prefers it, and its absence makes a none-provider
     * lock screen count as default.
     */
    private static final String MI_LOCK_WALLPAPER = "/data/system/theme/lock_wallpaper";
    private static final String MI_DESKTOP_WALLPAPER = "/data/system/theme/wallpaper";
    private static final String MI_MAML_WALLPAPER_PATH = "/data/system/theme/miwallpaper";

    private OTAUtils() {
    }

    public static void checkUpdate(Context context) {
        Log.getFullLogger(context).info(TAG, "start checkUpdate");

        // Device-protected storage lets the preferences be read before the user unlocks; if it
        // cannot be created, nothing is migrated and no version is recorded.
        Context storageContext = ContextCompat.createDeviceProtectedStorageContext(context);
        if (storageContext == null) {
            Log.getFullLogger(context).error(TAG, "storageContext is null, check return");
            return;
        }
        SharedPreferences miWallpaperSp = storageContext.getSharedPreferences(KEY_MI_WALLPAPER, Context.MODE_PRIVATE);

        // A missing key reads as 0, which marks a value that was never stored.
        int oldMiuiVersionCode = miWallpaperSp.getInt(KEY_MIUI_VERSION, 0);
        int newMiuiVersionCode = SystemSettingUtils.getMiuiVersionCode();
        int oldAndroidVersionCode = miWallpaperSp.getInt(KEY_ANDROID_VERSION, 0);
        int newAndroidVersionCode = android.os.Build.VERSION.SDK_INT;
        int oldMiuiOsVersionCode = miWallpaperSp.getInt(KEY_OS_MIUI_VERSION, 0);
        int newMiuiOsVersionCode = SystemSettingUtils.getOsMiuiVersionCode();
        boolean isInSecondSpace = UserUtils.isInSecondSpace();
        Log.getFullLogger(context).info(TAG, "checkUpdate::, " + "oldMiuiVersionCode = " + oldMiuiVersionCode
                + ", newMiuiVersionCode = " + newMiuiVersionCode + ", oldAndroidVersionCode = " + oldAndroidVersionCode
                + ", newAndroidVersionCode = " + newAndroidVersionCode + ", oldOsMiuiVersionCode = " + oldMiuiOsVersionCode
                + ", newOsMiuiVersionCode = " + newMiuiOsVersionCode + ", isInSecondSpace = " + isInSecondSpace);
        // The restore branch in the else is reached only when the Android code was never stored,
        // the device now runs Android T, and there is either a stored MIUI code or the user is in
        // second space. Example: stored MIUI 13, no Android key, SDK 33 gives false || (false ||
        // false), so it restores. A fresh install outside second space (MIUI key 0) always takes
        // this first branch.
        if ((oldMiuiVersionCode == 0 && !isInSecondSpace) || (oldAndroidVersionCode != 0 || newAndroidVersionCode != android.os.Build.VERSION_CODES.TIRAMISU)) {
            // A rise in either the MIUI code or the OS MIUI code triggers the MIUI handler; both
            // codes are written afterwards so the same upgrade is not handled again on the next
            // launch.
            if (oldMiuiVersionCode < newMiuiVersionCode || oldMiuiOsVersionCode < newMiuiOsVersionCode) {
                onMIUIVersionUpdate(context, oldMiuiVersionCode, newMiuiVersionCode);
                miWallpaperSp.edit().putInt(KEY_MIUI_VERSION, newMiuiVersionCode).apply();
                miWallpaperSp.edit().putInt(KEY_OS_MIUI_VERSION, newMiuiOsVersionCode).apply();
            }
            // Handled separately from the MIUI bump, so a single launch can run both handlers when
            // both versions rose.
            if (oldAndroidVersionCode < newAndroidVersionCode) {
                onAndroidVersionUpdate(context, oldAndroidVersionCode, newAndroidVersionCode);
                miWallpaperSp.edit().putInt(KEY_ANDROID_VERSION, newAndroidVersionCode).apply();
            }
        } else {
            // Migrates the wallpapers set under the old build, then arranges a theme notification
            // for the S-to-T move; both codes are saved right after, so this branch runs at most
            // once.
            OTAFromOldWallpaper(oldMiuiVersionCode, isInSecondSpace);
            notifyThemeAndroidVersionUpdate(context, new NotifyThemeUtil.FromAndroidSToT());
            miWallpaperSp.edit().putInt(KEY_MIUI_VERSION, newMiuiVersionCode).apply();
            miWallpaperSp.edit().putInt(KEY_ANDROID_VERSION, newAndroidVersionCode).apply();
            Log.getFullLogger(context).info(TAG, "update android version = " + newAndroidVersionCode + ", miui version = " + newMiuiVersionCode);
        }
    }

    /**
     * A first recorded version (0) is an install, not an upgrade, so it gets no theme notice,
     * wallpaper reset or editor-template correction; checkUpdate still records the new codes.
     */
    private static void onMIUIVersionUpdate(Context context, int oldMiuiVersionCode, int newMiuiVersionCode) {
        if (oldMiuiVersionCode == 0) {
            return;
        }
        notifyThemeMiuiVersionUpdate(context);

        applyDefaultWallpaperIfNeeded(context, oldMiuiVersionCode, newMiuiVersionCode);

        SystemSettingUtils.setEditorTemplateNeedCorrect(true);
        SystemSettingUtils.registerEditorTemplateInfo(context);
    }

    /**
     * Skipped in second space. The first block moves a MIUI default home wallpaper out of the
     * system WallpaperManager into MIUI's own data, keeping its colors. The second refreshes lock
     * colors when only the lock screen is default. The third clears dark-type wallpapers whose
     * image file is missing after one specific version jump.
     */
    private static void applyDefaultWallpaperIfNeeded(Context context, int oldMiuiVersionCode, int newMiuiVersionCode) {
        if (UserUtils.isInSecondSpace()) {
            Log.getFullLogger(context).info(TAG, "ota isSecond space");
            return;
        }
        MiuiWallpaperManagerService miuiWallpaperManagerService = MiuiWallpaperManagerService.getInstance();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(MiWallpaperApplication.getInstance());
        // Snapshots of the MIUI records for home (1) and lock (2); their primary colors are
        // updated below before changeMiuiWallpaperInfo is called.
        MiuiWallpaperData homeMiuiWallpaperData = miuiWallpaperManagerService.getMiuiWallpaperData(1);
        MiuiWallpaperData lockMiuiWallpaperData = miuiWallpaperManagerService.getMiuiWallpaperData(2);

        // Selects the color extractor: MiuiWallpaperColors on OS 1 or later, otherwise the
        // platform WallpaperColors.fromBitmap.
        boolean isMiuiOS1 = SystemBuildUtil.isOsMiuiVersion1AtLeast();
        // A non-null peekDrawable means the system still holds a static home image alongside
        // MIUI's default, so the system copy gets cleared below.
        if (miuiWallpaperManagerService.isMiuiDefaultWallpaper(1) && wallpaperManager.peekDrawable() != null) {
            try {
                Log.getFullLogger(context).info(TAG, "ota home wallpaper clear");
                // Colors come from MIUI's own home bitmap, not from the system drawable that is
                // about to be cleared.
                Bitmap overlayBitmap = WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(1, false, null);
                WallpaperColors wallpaperColors = isMiuiOS1 ? MiuiWallpaperColors.generateWallpaperColors(overlayBitmap) : WallpaperColors.fromBitmap(overlayBitmap);
                homeMiuiWallpaperData.setPrimaryColors(wallpaperColors);
                // Saves the new colors with the current effect id and the existing matting flag;
                // -1 and false are passed through unchanged.
                miuiWallpaperManagerService.changeMiuiWallpaperInfo(1, miuiWallpaperManagerService.getEffectId(1),
                        -1, homeMiuiWallpaperData.getSupportMatting(), false);
                // On Android V or later, when the lock screen is also the MIUI default, clear()
                // drops both system wallpapers and the lock record takes the same colors as home;
                // otherwise only FLAG_SYSTEM (1) is cleared.
                if (SystemBuildUtil.IS_ANDROID_V_AT_LEAST && miuiWallpaperManagerService.isMiuiDefaultWallpaper(2)) {
                    wallpaperManager.clear();
                    lockMiuiWallpaperData.setPrimaryColors(wallpaperColors);
                    miuiWallpaperManagerService.changeMiuiWallpaperInfo(2, miuiWallpaperManagerService.getEffectId(2), -1,
                            lockMiuiWallpaperData.getSupportMatting(), false);
                } else {
                    wallpaperManager.clear(1);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs only when the home screen is not default, so a lock default that was already
        // handled by the block above is not recomputed.
        if (miuiWallpaperManagerService.isMiuiDefaultWallpaper(2) && !miuiWallpaperManagerService.isMiuiDefaultWallpaper(1)) {
            try {
                Log.getFullLogger(context).info(TAG, "ota: update lock wallpaper primary colors");
                Bitmap overlayBitmap = WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(2, false, null);
                WallpaperColors wallpaperColors = isMiuiOS1 ? MiuiWallpaperColors.generateWallpaperColors(overlayBitmap) : WallpaperColors.fromBitmap(overlayBitmap);
                lockMiuiWallpaperData.setPrimaryColors(wallpaperColors);
                miuiWallpaperManagerService.changeMiuiWallpaperInfo(2, miuiWallpaperManagerService.getEffectId(2), -1,
                        lockMiuiWallpaperData.getSupportMatting(), false);
            } catch (Throwable throwable) {
                Log.getFullLogger(context).error(TAG, "update lock wallpaper colors failed", throwable);
            }
        }

        // clear dark wallpapers whose image file no longer exists
        if (oldMiuiVersionCode == 14 && (newMiuiVersionCode == 816 || newMiuiVersionCode == 15)) {
            // Applies the lambda to each wallpaper target and reads the on-disk data record for
            // each one. A "dark" record whose path for the current dark or light mode no longer
            // exists is cleared to "none", so no wallpaper points at a missing file. The lambda
            // returns which unchanged.
            MiuiWallpaperManager.forAllWallpaper(
                    which -> {
                        MiuiWallpaperData miuiWallpaperData = DataXMLUtils.getMiuiWallpaperData(context, which);
                        if (miuiWallpaperData != null && "dark".equals(miuiWallpaperData.getWallpaperType())) {
                            String wallpaperPath = miuiWallpaperData.getWallpaperPath(SystemSettingUtils.isDarkMode(context));
                            File file = new File(wallpaperPath);
                            if (!file.exists()) {
                                Log.getFullLogger(context).error(TAG, "getMiuiWallpaperTypeData file not exits");
                                miuiWallpaperManagerService.clearWallpaper(which, "none");
                            }
                        }
                        Log.getFullLogger(context).info(TAG, "updateDataXml::oldMiuiWallpaperData = " + miuiWallpaperData);
                        return which;
                    }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        }
    }

    /**
     * An unrecorded previous Android version (0) is not treated as an upgrade. Only a move to
     * Android V (VANILLA_ICE_CREAM) does work: it first drops a duplicate system lock wallpaper,
     * then resets super wallpapers to default.
     */
    private static void onAndroidVersionUpdate(Context context, int oldAndroidVersionCode, int newAndroidVersionCode) {
        if (oldAndroidVersionCode == 0) {
            return;
        }
        if (newAndroidVersionCode == android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            updateSystemFlagWhenOtaToAndroidV(context);
            checkRestoreDefault(context);
        }
    }

    /**
     * 旧版本OTA需要恢复老的壁纸
     */
     private static void OTAFromOldWallpaper(int oldMiuiVersionCode, boolean isSecondSpace) {
        // Each side is restored only when the old build left a non-default wallpaper there.
        // lockWallpaperState.first is passed as "home and lock are the same" and .second as the
        // lock authority. The actual apply is deferred until MiuiWallpaperManager.init delivers a
        // manager, so this method returns before anything is restored.
        Context context = MiWallpaperApplication.getInstance();
        WallpaperManager wallpaperManager = context.getSystemService(WallpaperManager.class);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        Pair<Boolean, String> lockWallpaperState = WallpaperAuthorityUtil.getLockWpState(context);
        ContentResolver contentResolver = context.getContentResolver();
        RestoreData desktopRestoreData = null;
        RestoreData lockRestoreData = null;

        // An empty string is the fallback when the setting is absent, which the default checks
        // treat as default.
        String desktopWallpaperType = ExtraSettings.Secure.getString(contentResolver, KEY_DESKTOP_WALLPAPER_TYPE, "");
        boolean isDefaultDesktop = isDefaultDesktopWallpaperLimitS(context, oldMiuiVersionCode, desktopWallpaperType);
        if (!isDefaultDesktop) {
            desktopRestoreData = restoreDesktopWallpaper(context, wallpaperManager, wallpaperInfo, lockWallpaperState.first, desktopWallpaperType);
        } else {
            Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper is default desktop wallpaper");
        }

        String keyguardWallpaperType = ExtraSettings.Secure.getString(contentResolver, KEY_KEYGUARD_WALLPAPER_TYPE, "");
        boolean isDefaultKeyguard = isDefaultKeyguardWallpaperLimitS(oldMiuiVersionCode, lockWallpaperState.second, keyguardWallpaperType);
        if (!isDefaultKeyguard) {
            lockRestoreData = restoreLockScreenWallpaper(context, wallpaperInfo, isSecondSpace, lockWallpaperState.second, keyguardWallpaperType);
        } else {
            Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper is default keyguard wallpaper");
        }

        // Both sides default (null) means nothing to restore, so the manager is never initialised.
        if (desktopRestoreData == null && lockRestoreData == null) {
            Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper all default no need restore");
            return;
        }

        // Copied into effectively final locals so the init callback and worker lambda can capture
        // them.
        RestoreData finalDesktopRestoreData = desktopRestoreData;
        RestoreData finalLockRestoreData = lockRestoreData;
        MiuiWallpaperManager.init(context, miuiWallpaperManager -> {
            Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper init success, miuiWallpaperManager = " + miuiWallpaperManager);
            // The recovery runs on the controller's worker handler. Home is restored before lock,
            // and the manager is destroyed only after both calls return; a null manager skips
            // recovery entirely.
            WallpaperServiceController.getInstance().getWorkerHandler().post(() -> {
                if (miuiWallpaperManager != null) {
                    Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper, execute, miuiWallpaperManager not null");
                    recoverDesktopWallpaper(context, miuiWallpaperManager, finalDesktopRestoreData);
                    recoverKeyguardWallpaper(context, miuiWallpaperManager, finalLockRestoreData);
                    miuiWallpaperManager.destroy();
                } else {
                    Log.getFullLogger(context).info(TAG, "OTAFromOldWallpaper, execute, miuiWallpaperManager is null");
                }
            });
        });
    }

    /**
     * 桌面与锁屏为同一壁纸时，延时清除系统锁屏壁纸
     */
    private static void updateSystemFlagWhenOtaToAndroidV(Context context) {
        // Compares the MIUI home and lock records; when they show the same wallpaper, the system
        // lock wallpaper (FLAG_LOCK, 2) is cleared on the worker handler after a 2000 ms delay
        // instead of at once.
        MiuiWallpaperManagerService miuiWallpaperManagerService = MiuiWallpaperManagerService.getInstance();
        boolean checkIsSameWallpaper = checkIsSameWallpaper(miuiWallpaperManagerService.getMiuiWallpaperData(1),
                miuiWallpaperManagerService.getMiuiWallpaperData(2));
        Log.getFullLogger(context).info(TAG, "clear lock wallpaper success" + checkIsSameWallpaper);
        if (checkIsSameWallpaper) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            WallpaperServiceController.getInstance().getWorkerHandler().postDelayed(() -> {
                try {
                    wallpaperManager.clear(2);
                    Log.getFullLogger(context).info(TAG, "clear lock wallpaper success");
                } catch (IOException e) {
                    Log.getFullLogger(context).error(TAG, "clear lock wallpaper failed");
                    throw new RuntimeException(e);
                }
            }, 2000);
        }
    }

    /**
     * Returns false when either record is null. For matching types, image, dark and video defer to
     * the controller's pixel-level comparison that ignores effects; default, gallery,
     * super_wallpaper and sensor count as the same by type alone; any other type is false. For
     * different types, both must be image types per WallpaperTypeUtils, and then the controller's
     * image-content check decides.
     */
    private static boolean checkIsSameWallpaper(MiuiWallpaperData homeWpType, MiuiWallpaperData lockWpType) {
        if (homeWpType != null && lockWpType != null) {
            String curHomeWallpaperType = homeWpType.getWallpaperType();
            String curLockWallpaperType = lockWpType.getWallpaperType();
            // curHomeWallpaperType is dereferenced here and in the switch, so a record with a null
            // type would throw rather than return false.
            if (curHomeWallpaperType.equals(curLockWallpaperType)) {
                switch (curHomeWallpaperType) {
                    case "image":
                    case "dark":
                    case "video":
                        return WallpaperServiceController.getInstance().isSameWallpaperExceptEffect();
                    case "default":
                    case "gallery":
                    case "super_wallpaper":
                    case "sensor":
                        return true;
                    default:
                        return false;
                }
            } else {
                if (WallpaperTypeUtils.isImageType(curHomeWallpaperType) && WallpaperTypeUtils.isImageType(curLockWallpaperType)) {
                    return WallpaperServiceController.getInstance().getIsSameImageContentWallpaper();
                }
            }
        }
        return false;
    }

    /**
     * Registers for the user-unlocked broadcast and also calls the listener directly when the user
     * is already unlocked, because an unlock that happened earlier would never reach the new
     * receiver.
     */
    private static void notifyThemeAndroidVersionUpdate(Context context, BroadCastReceiverUtils.IUserUnlockBroadCast iUserUnlockBroadCast) {
        BroadCastReceiverUtils.registerUserUnlockedReceiver(context, iUserUnlockBroadCast);
        if (UserManagerCompat.isUserUnlocked(context)) {
            iUserUnlockBroadCast.userUnlockNotify(context);
        }
    }

    /**
     * Unlike the Android-version path, the user-unlocked listener is only registered here and not
     * invoked directly; a user-present receiver is registered as well.
     */
    private static void notifyThemeMiuiVersionUpdate(Context context) {
        NotifyThemeUtil.getInstance().registerUserPresentReceiver(context);
        BroadCastReceiverUtils.registerUserUnlockedReceiver(context, new NotifyThemeUtil.NotifyResetThemeListener());
    }

    /**
     * Tablets and folds upgraded from old version 13 are judged only by the large-screen type
     * setting: empty or TYPE_DEFAULT means default. Everywhere else, the desktop is default when
     * there is no WallpaperManager, or when it has no live wallpaper and no static drawable.
     */
    private static boolean isDefaultDesktopWallpaperLimitS(Context context, int oldMiuiVersionCode, String padFoldDesktopType) {
        if (SystemSettingUtils.IS_TABLE_OR_FOLD && oldMiuiVersionCode == 13) {
            return TextUtils.isEmpty(padFoldDesktopType) || TYPE_DEFAULT.equals(padFoldDesktopType);
        }
        // 其他情况直接使用WallpaperManager普通方案
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        return wallpaperManager == null || (wallpaperManager.getWallpaperInfo() == null && wallpaperManager.peekDrawable() == null);
    }

    /**
     * Tablets and folds from old version 13 use the large-screen setting the same way as the
     * desktop check. Otherwise the lock screen is default only when its authority is the
     * none-provider and MI_LOCK_WALLPAPER does not exist, so any other authority, including null,
     * counts as customised.
     */
    private static boolean isDefaultKeyguardWallpaperLimitS(int oldMiuiVersionCode, String lockWallpaperAuthority, String padFoldKeyguardType) {
        if (SystemSettingUtils.IS_TABLE_OR_FOLD && oldMiuiVersionCode == 13) {
            return TextUtils.isEmpty(padFoldKeyguardType) || TYPE_DEFAULT.equals(padFoldKeyguardType);
        }
        // 其他情况直接使用WallpaperManager普通方案， 锁屏仅区分 APPLY_HOME_NONE_PROVIDER_AUTHORITY 和其他
        // 但是存在锁屏authority为com.miui.home.none_provider的情况，这种情况下，需要判断/data/system/theme/lock_wallpaper是存在，来决定是否使用默认锁屏
        return APPLY_HOME_NONE_PROVIDER_AUTHORITY.equals(lockWallpaperAuthority) && !(new File(MI_LOCK_WALLPAPER).exists());
    }

    /**
     * Applies the desktop RestoreData to which 1. The type chooses the setter, and each failure is
     * logged without affecting the keyguard restore that runs next. A null RestoreData, meaning a
     * default desktop, is only logged.
     */
    private static void recoverDesktopWallpaper(Context context, MiuiWallpaperManager miuiWallpaperManager, RestoreData restoreData) {
        if (restoreData == null) {
            Log.getFullLogger(context).error(TAG, "recoverWallpaper fail, data is null, is desktop");
            return;
        }
        String type = restoreData.type;
        Log.getFullLogger(context).info(TAG, "recoverWallpaper start, is home, type = " + type);
        switch (type) {
            case "super_wallpaper":
                // getSuperWallpaperPreview returns the four previews in a fixed order: home light,
                // home dark, lock light, lock dark. Any other count skips the restore, because
                // setSuperWallpaper takes them in that order.
                String pkgName = restoreData.pkgName;
                String serviceName = restoreData.serviceName;
                List<Bitmap> bitmaps = getSuperWallpaperPreview(pkgName, serviceName);
                if (bitmaps == null || bitmaps.size() != 4) {
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper fail super");
                } else {
                    miuiWallpaperManager.setSuperWallpaper(new ComponentName(pkgName, serviceName), bitmaps.get(0), bitmaps.get(1), bitmaps.get(2), bitmaps.get(3));
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success super");
                }
                break;
            case "dark":
                // Both files are opened before anything is applied, so a missing normal or dark
                // file fails the whole dark restore. The first argument is whichever stream
                // matches the current dark-mode state, and it is the same stream object as one of
                // the next two.
                try (InputStream darkInputStream = new FileInputStream(restoreData.imageDarkPath); InputStream normalInputStream = new FileInputStream(restoreData.imageNormalPath)) {
                    // Dark and image restores reapply the scroll-with-screen value saved by the
                    // old version, so the home image keeps its scrolling behaviour.
                    SystemSettingUtils.setScrollWithScreen(SystemSettingUtils.oldVersionScreenScrollValue());
                    miuiWallpaperManager.setMiuiDarkModeWallpaper(WallpaperServiceController.getInstance().isDarkModeOn() ? darkInputStream : normalInputStream, normalInputStream, darkInputStream, 1);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success dark");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail dark", e);
                }
                break;
            case "gallery":
                // Desktop gallery restores from the in-memory bitmap and passes an empty string
                // for the JSON info; only the lock-screen gallery carries the magazine JSON.
                miuiWallpaperManager.setFashionGalleryWallpaper(restoreData.bitmap, 1, "");
                Log.getFullLogger(context).info(TAG, "recoverWallpaper success gallery");
                break;
            case "video":
                try (InputStream stream = new FileInputStream(restoreData.imagePath)) {
                    // The thumbnail at imagePath goes in as the preview stream, and loop comes
                    // from the theme provider query made while building the data.
                    miuiWallpaperManager.setMiuiVideoWallpaper(restoreData.videoPath, stream, 1, restoreData.loop);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success video");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail video", e);
                }
                break;
            case "maml":
                miuiWallpaperManager.setMamlWallpaper(restoreData.bitmap, 1);
                Log.getFullLogger(context).info(TAG, "recoverWallpaper success maml");
                break;
            case "sensor":
                // Sensor restore runs only when SystemSettingUtils.IS_L18 is set; imageDarkPath
                // (small thumbnail) is passed before imageNormalPath (large thumbnail).
                if (SystemSettingUtils.IS_L18) {
                    // only for L18
                    try (InputStream darkInputStream = new FileInputStream(restoreData.imageDarkPath); InputStream normalInputStream = new FileInputStream(restoreData.imageNormalPath)) {
                        miuiWallpaperManager.setMiuiSensorWallpaper(restoreData.videoPath, darkInputStream, normalInputStream, 1);
                    } catch (Exception e) {
                        Log.getFullLogger(context).error(TAG, "recoverWallpaper fail sensor", e);
                    }
                } else {
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper other type, no case, type = " + type);
                }
                break;
            case "image":
                SystemSettingUtils.setScrollWithScreen(SystemSettingUtils.oldVersionScreenScrollValue());
                miuiWallpaperManager.setMiuiImageWallpaper(restoreData.bitmap, 1);
                Log.getFullLogger(context).error(TAG, "recoverWallpaper success image");
                break;
            default:
                Log.getFullLogger(context).info(TAG, "recoverWallpaper other type, no case, type = " + type);
                break;
        }
    }

    /**
     * Applies the lock RestoreData to which 2. Compared with the desktop version, super wallpaper
     * is only logged, and gallery, maml and image read from imagePath files rather than bitmaps.
     * Gallery also passes the magazine JSON, and no scroll setting is touched.
     */
    private static void recoverKeyguardWallpaper(Context context, MiuiWallpaperManager miuiWallpaperManager, RestoreData restoreData) {
        if (restoreData == null) {
            Log.getFullLogger(context).error(TAG, "recoverWallpaper fail, data is null, is keyguard");
            return;
        }
        String type = restoreData.type;
        Log.getFullLogger(context).info(TAG, "recoverWallpaper start, is keyguard, type = " + type + ", path = " + restoreData.imagePath);
        switch (type) {
            case "super_wallpaper":
                Log.getFullLogger(context).info(TAG, "lock no care super wallpaper");
                break;
            case "dark":
                try (InputStream darkStream = new FileInputStream(restoreData.imageDarkPath); InputStream normalStream = new FileInputStream(restoreData.imageNormalPath)) {
                    // Same ordering as the desktop dark case: the current-mode stream first, then
                    // normal, then dark, for which 2.
                    miuiWallpaperManager.setMiuiDarkModeWallpaper(WallpaperServiceController.getInstance().isDarkModeOn() ? darkStream : normalStream, normalStream, darkStream, 2);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success dark, dark path = " + restoreData.imageDarkPath + ", normal path = " + restoreData.imageNormalPath);
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail dark", e);
                }
                break;
            case "gallery":
                try (InputStream inputStream = new FileInputStream(restoreData.imagePath)) {
                    // json is the KeyguardWallpaperUtils.getCurrentWallpaperInfo string, which
                    // restoreLockScreenWallpaper requires to be non-empty before choosing the
                    // gallery type.
                    miuiWallpaperManager.setFashionGalleryWallpaper(inputStream, 2, restoreData.json);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success gallery");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail gallery", e);
                }
                break;
            case "video":
                try (InputStream stream = new FileInputStream(restoreData.imagePath)) {
                    miuiWallpaperManager.setMiuiVideoWallpaper(restoreData.videoPath, stream, 2, restoreData.loop);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success video");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail video", e);
                }
                break;
            case "maml":
                try (InputStream inputStream = new FileInputStream(restoreData.imagePath)) {
                    miuiWallpaperManager.setMamlWallpaper(inputStream, 2);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success maml");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail maml", e);
                }
                break;
            case "sensor":
                if (SystemSettingUtils.IS_L18) {
                    // only for L18
                    try (InputStream darkInputStream = new FileInputStream(restoreData.imageDarkPath); InputStream normalInputStream = new FileInputStream(restoreData.imageNormalPath)) {
                        miuiWallpaperManager.setMiuiSensorWallpaper(restoreData.videoPath, darkInputStream, normalInputStream, 2);
                    } catch (Exception e) {
                        Log.getFullLogger(context).error(TAG, "recoverWallpaper fail sensor", e);
                    }
                } else {
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper other type, no case, type = " + type);
                }
                break;
            case "image":
                try (InputStream inputStream = new FileInputStream(restoreData.imagePath)) {
                    miuiWallpaperManager.setMiuiImageWallpaper(inputStream, 2);
                    Log.getFullLogger(context).info(TAG, "recoverWallpaper success image");
                } catch (Exception e) {
                    Log.getFullLogger(context).error(TAG, "recoverWallpaper fail image", e);
                }
                break;
            default:
                Log.getFullLogger(context).info(TAG, "recoverWallpaper other type, no case, type = " + type);
                break;
        }
    }

    /**
     * Works out what the old home wallpaper was and returns null for cases that should stay
     * default. Example: no live wallpaper, not a tablet, dark image present → type "dark" with
     * desktop_wallpaper.jpg as normal and desktop_wallpaper_dark.jpg as dark; without the dark
     * image → type "image" holding the current system bitmap.
     */
    private static RestoreData restoreDesktopWallpaper(Context context, WallpaperManager wallpaperManager, WallpaperInfo wallpaperInfo, boolean isWallpaperSame, String padFoldDesktopType) {
        RestoreData desktopRestoreData = new RestoreData();
        // The current system drawable is fetched before branching, so its bitmap can serve the
        // static image, maml and gallery fallback cases.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        Log.getFullLogger(context).info(TAG, "info = " + wallpaperInfo);
        if (wallpaperInfo == null) {
            // On tablets and folds the large-screen type setting is checked by prefix. "image…"
            // and unrecognised values fall through to the dark-or-image detection below; "video…"
            // and "sensor…" return at once; TYPE_DEFAULT returns null. An empty setting returns
            // null only when IS_L18 is set.
            if (SystemSettingUtils.IS_TABLE_OR_FOLD) {
                Log.getFullLogger(context).info(TAG, "pad or fold, desktopType = " + padFoldDesktopType);
                if (!TextUtils.isEmpty(padFoldDesktopType)) {
                    if (padFoldDesktopType.startsWith("image")) {
                        // do nothing
                    } else if (padFoldDesktopType.startsWith("video")) {
                        desktopRestoreData.type = "video";
                        desktopRestoreData.videoPath = DESKTOP_VIDEO_FILE;
                        desktopRestoreData.imagePath = DESKTOP_VIDEO_THUMB_FILE;
                        desktopRestoreData.loop = isLoopVideoWallpaper(context, false);
                        return desktopRestoreData;
                    } else if (padFoldDesktopType.startsWith("sensor")) {
                        desktopRestoreData.type = "sensor";
                        desktopRestoreData.videoPath = SENSOR_FILE;
                        desktopRestoreData.imageNormalPath = SENSOR_LARGE_IMG_PATH;
                        desktopRestoreData.imageDarkPath = SENSOR_SMALL_IMG_PATH;
                        return desktopRestoreData;
                    } else if (TYPE_DEFAULT.equals(padFoldDesktopType)){
                        return null;
                    }
                } else if (SystemSettingUtils.IS_L18) {
                    return null;
                }
            }
            // The dark-variant desktop image path (isLock false, dark true, not small); a readable
            // regular file there means the old build used separate light and dark images.
            String magicDarkModeWallpaperImageFilePath = getMagicDarkModeWallpaperImageFilePath(false, true, false);
            File darkFile = new File(magicDarkModeWallpaperImageFilePath);
            if (darkFile.exists() && darkFile.isFile() && darkFile.canRead()) {
                // is dark mode
                desktopRestoreData.type = "dark";
                desktopRestoreData.enableDark = true;
                desktopRestoreData.imageNormalPath = getMagicDarkModeWallpaperImageFilePath(false, false, false);
                desktopRestoreData.imageDarkPath = magicDarkModeWallpaperImageFilePath;
            } else {
                desktopRestoreData.type = "image";
                desktopRestoreData.bitmap = bitmap;
            }
            return desktopRestoreData;
        } else {
            // With a live wallpaper, the service name picks the type; an unlisted service leaves
            // every field null, including type.
            String serviceName = wallpaperInfo.getServiceName();
            switch (serviceName) {
                case SNOW_MOUNTAIN:
                case SATURN:
                case GEOMETRY:
                case MARS:
                case EARTH:
                    desktopRestoreData.type = "super_wallpaper";
                    desktopRestoreData.serviceName = serviceName;
                    desktopRestoreData.pkgName = wallpaperInfo.getPackageName();
                    break;
                case MAML_WALLPAPER_SERVICE_NAME:
                    desktopRestoreData.type = "maml";
                    desktopRestoreData.serviceName = serviceName;
                    desktopRestoreData.pkgName = wallpaperInfo.getPackageName();
                    desktopRestoreData.bitmap = bitmap;
                    break;
                case THEME_VIDEO_WALLPAPER_SERVICE_NAME:
                    desktopRestoreData.type = "video";
                    desktopRestoreData.videoPath = DESKTOP_VIDEO_FILE;
                    desktopRestoreData.imagePath = DESKTOP_VIDEO_THUMB_FILE;
                    desktopRestoreData.loop = isLoopVideoWallpaper(context, false);
                    break;
                case DYNAMIC_GALLERY_WALLPAPER_SERVICE_NAME:
                    desktopRestoreData.type = "gallery";
                    // When the old build showed the same gallery picture on home and lock, the
                    // lock image file is decoded so both sides match; if decoding yields null, the
                    // current desktop bitmap is used instead.
                    if (isWallpaperSame) {
                        Log.getFullLogger(context).info(TAG, "same gallery, use lock gallery wallpaper");
                        desktopRestoreData.bitmap = BitmapFactory.decodeFile(getKeyguardImagePath());
                    }
                    // 无法读取锁屏图片时，使用当前桌面壁纸
                    if (desktopRestoreData.bitmap == null) {
                        desktopRestoreData.bitmap = bitmap;
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
        return desktopRestoreData;
    }

    /**
     * Tests lock-screen sources in a fixed priority order and returns at the first match: the
     * tablet/fold setting, maml theme, live super wallpaper, a video file chosen by authority,
     * gallery magazine, the dark-mode image pair, and finally a plain image. A null return means
     * default or not restorable.
     */
    private static RestoreData restoreLockScreenWallpaper(Context context, WallpaperInfo wallpaperInfo, boolean isSecondSpace, String lockWallpaperAuthority, String padFoldKeyguardType) {
        File file = null;
        RestoreData lockRestoreData = new RestoreData();
        // 获取oldLockWallpaper
        String magicKeyguardImagePath = getKeyguardImagePath();
        Log.getFullLogger(context).info(TAG, "wallpaperAuthority = " + lockWallpaperAuthority + ", image path = " + magicKeyguardImagePath);

        // Same prefix rules as the desktop, but with the lock video, lock thumbnail and keyguard
        // loop flag.
        if (SystemSettingUtils.IS_TABLE_OR_FOLD) {
            Log.getFullLogger(context).info(TAG, "pad or fold, padFoldKeyguardType = " + padFoldKeyguardType);
            if (!TextUtils.isEmpty(padFoldKeyguardType)) {
                if (padFoldKeyguardType.startsWith("image")) {
                    // 其他创建走普通流程 do nothing
                } else if (padFoldKeyguardType.startsWith("video")) {
                    lockRestoreData.type = "video";
                    lockRestoreData.videoPath = LOCK_VIDEO_FILE;
                    lockRestoreData.imagePath = LOCK_VIDEO_THUMB_FILE;
                    lockRestoreData.loop = isLoopVideoWallpaper(context, true);
                    return lockRestoreData;
                } else if (padFoldKeyguardType.startsWith("sensor")) {
                    lockRestoreData.type = "sensor";
                    lockRestoreData.videoPath = SENSOR_FILE;
                    lockRestoreData.imageNormalPath = SENSOR_LARGE_IMG_PATH;
                    lockRestoreData.imageDarkPath = SENSOR_SMALL_IMG_PATH;
                    return lockRestoreData;
                } else if (TYPE_DEFAULT.equals(padFoldKeyguardType)){
                    return null;
                }
            } else if (SystemSettingUtils.IS_L18) {
                return null;
            }
        }

        // Maml is chosen only for the two theme-manager maml authorities, when
        // KeyguardWallpaperUtils reports a maml lock screen, and never in second space.
        if (("com.android.thememanager.set_lock_maml_wallpaper".equals(lockWallpaperAuthority) || "com.android.thememanager.theme_lockwallpaper".equals(lockWallpaperAuthority))
                && KeyguardWallpaperUtils.isMamlLockScreen() && !isSecondSpace) {
            // maml lock screen
            Log.getFullLogger(context).info(TAG, "isMaml");
            lockRestoreData.type = "maml";
            lockRestoreData.imagePath = magicKeyguardImagePath;
            return lockRestoreData;
        } else if ("com.android.thememanager.theme_lock_live_wallpaper".equals(lockWallpaperAuthority)) {
            try {
                // The super wallpaper flag comes from the live wallpaper's service metadata. Any
                // exception, such as a null info or missing metadata, is logged and detection
                // continues with the video-file step below.
                if (wallpaperInfo.getServiceInfo().metaData.getBoolean("is_super_wallpaper")) {
                    Log.getFullLogger(context).info(TAG, "isSuperWallpaperTheme");
                    // for normal super wallpaper
                    lockRestoreData.type = "super_wallpaper";
                    return lockRestoreData;
                }
            } catch (Exception e) {
                Log.getFullLogger(context).error(TAG, "isSuperWallpaper wallpaperInfo.getServiceInfo() fail:", e);
            }
        }

        // Selects a candidate video file from the authority. None-provider uses the system default
        // video, except in second space where it returns null. The live-wallpaper authority uses
        // the desktop video in second space and the lock video otherwise.
        if (APPLY_HOME_NONE_PROVIDER_AUTHORITY.equals(lockWallpaperAuthority)) {
            if (isSecondSpace) {
                return null;
            }
            file = new File(DEFAULT_LOCK_VIDEO_FILE);
        } else if ("com.android.thememanager.theme_lock_video_wallpaper".equals(lockWallpaperAuthority)) {
            file = new File(LOCK_VIDEO_FILE);
        } else if ("com.android.thememanager.theme_lock_live_wallpaper".equals(lockWallpaperAuthority)) {
            if (isSecondSpace) {
                file = new File(DESKTOP_VIDEO_FILE);
            } else {
                file = new File(LOCK_VIDEO_FILE);
            }
        }

        // A missing or unselected candidate falls back to the keyguard image, so the later checks
        // always have a path; only a surviving .mp4 candidate makes the type "video".
        if (file == null || !file.exists()) {
            Log.getFullLogger(context).info(TAG, "file == null || !file.exists() get default");
            file = new File(magicKeyguardImagePath);
        }

        Log.getFullLogger(context).info(TAG, "file path is = " + file.getPath());
        String path = file.getPath();
        // path is video
        boolean endsWithMp4 = path.endsWith(".mp4");
        if (endsWithMp4) {
            Log.getFullLogger(context).info(TAG, "isVideo");
            lockRestoreData.type = "video";
            lockRestoreData.videoPath = path;
            lockRestoreData.loop = isLoopVideoWallpaper(context, true);
            if (TextUtils.equals(DEFAULT_LOCK_VIDEO_FILE, path)) {
                // default system lock video
                lockRestoreData.imagePath = DEFAULT_LOCK_VIDEO_THUMB_FILE;
            } else {
                lockRestoreData.imagePath = LOCK_VIDEO_THUMB_FILE;
            }
            return lockRestoreData;
        }
        // path is gallery
        String currentWallpaperInfo = KeyguardWallpaperUtils.getCurrentWallpaperInfo(context);
        // Gallery needs both a magazine or gallery-set authority and non-empty current wallpaper
        // info; with empty info, a magazine lock screen continues to the dark/image checks.
        if ((PROVIDER_URI_LOCK_MAGAZINE_DEFAULT.equals(lockWallpaperAuthority) || AUTHORITY_GALLERY_SET_LOCK_WALLPAPER.equals(lockWallpaperAuthority))
                && !(TextUtils.isEmpty(currentWallpaperInfo))) {
            Log.getFullLogger(context).info(TAG, "isGallery");
            lockRestoreData.type = "gallery";
            lockRestoreData.imagePath = path;
            lockRestoreData.json = currentWallpaperInfo;
            return lockRestoreData;
        }

        // is dark
        String magicDarkModeWallpaperImageFilePath = getMagicDarkModeWallpaperImageFilePath(true, true, false);
        // Dark-variant lock image path (isLock true, dark true, not small); if it is readable, the
        // lock screen is restored as a light/dark pair instead of a single image.
        File darkFile = new File(magicDarkModeWallpaperImageFilePath);
        // is dark mode
        if (darkFile.exists() && darkFile.isFile() && darkFile.canRead()) {
            Log.getFullLogger(context).info(TAG, "isDark");
            lockRestoreData.type = "dark";
            lockRestoreData.enableDark = true;
            lockRestoreData.imagePath = path;
            lockRestoreData.imageNormalPath = getMagicDarkModeWallpaperImageFilePath(true, false, false);
            lockRestoreData.imageDarkPath = magicDarkModeWallpaperImageFilePath;
            return lockRestoreData;
        }

        // image
        Log.getFullLogger(context).info(TAG, "isImage");
        // Last resort: the chosen file, normally the keyguard image path, is restored as a plain
        // image.
        lockRestoreData.type = "image";
        lockRestoreData.imagePath = path;
        return lockRestoreData;
    }

    /**
     * Asks the theme manager provider, through the "wallpaperLooper" call with an isKeyguard flag,
     * whether the video wallpaper loops. A missing provider, a null bundle, a missing "isloop" key
     * or any exception all yield false. try-with-resources closes the provider client on every
     * path.
     */
    private static boolean isLoopVideoWallpaper(Context context, boolean keyguard) {
        try (ContentProviderClient lockScreenMagazineClient = context.getContentResolver().acquireUnstableContentProviderClient(Uri.parse("content://com.android.thememanager.theme_provider"))) {
            if (lockScreenMagazineClient != null) {
                Bundle params = new Bundle();
                params.putBoolean("isKeyguard", keyguard);
                Bundle bundle = lockScreenMagazineClient.call("wallpaperLooper", null, params);
                if (bundle != null) {
                    boolean isLoop = bundle.getBoolean("isloop", false);
                    Log.getFullLogger(context).info(TAG, "call isLoopVideoWallpaper success, result = " + isLoop);
                    return isLoop;
                } else {
                    Log.getFullLogger(context).error(TAG, "call isLoopVideoWallpaper fail, bundle == null");
                }
            } else {
                Log.getFullLogger(context).error(TAG, "call isLoopVideoWallpaper fail, provider == null");
            }
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "call isLoopVideoWallpaper fail", e);
        }
        return false;
    }

    /**
     * Loads the four preview drawables from the active live wallpaper's service metadata and
     * converts them to bitmaps. Example: position 2 reads "home_small_preview_2" and
     * "home_small_preview_2_dark", plus the two fixed lockscreen keys. Returns null when no live
     * wallpaper or service info is present.
     */
    private static List<Bitmap> getSuperWallpaperPreview(String packageName, String serviceName) {
        Context context = MiWallpaperApplication.getInstance();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        if (wallpaperInfo == null) {
            return null;
        }
        ServiceInfo serviceInfo = wallpaperInfo.getServiceInfo();
        if (serviceInfo == null) {
            return null;
        }
        int position = getSuperWallpaperHomePosition(context, serviceName);

        // Resource ids come from the currently active wallpaper's metadata and are resolved in
        // packageName; a missing key makes getInt return 0.
        Drawable homeLight = Icon.createWithResource(packageName, serviceInfo.metaData.getInt("home_small_preview_" + position)).loadDrawable(context);
        Drawable homeDark = Icon.createWithResource(packageName, serviceInfo.metaData.getInt("home_small_preview_" + position + "_dark")).loadDrawable(context);
        Drawable keyguardLight = Icon.createWithResource(packageName, serviceInfo.metaData.getInt("lockscreen_small_preview")).loadDrawable(context);
        Drawable keyguardDark = Icon.createWithResource(packageName, serviceInfo.metaData.getInt("lockscreen_small_preview_dark")).loadDrawable(context);
        List<Bitmap> list = new ArrayList<>();
        list.add(ImageUtils.drawable2Bitmap(homeLight));
        list.add(ImageUtils.drawable2Bitmap(homeDark));
        list.add(ImageUtils.drawable2Bitmap(keyguardLight));
        list.add(ImageUtils.drawable2Bitmap(keyguardDark));
        Log.getFullLogger(context).info(TAG, "getSuperWallpaperPreview success, list = " + list.get(0) + list.get(1) + list.get(2) + list.get(3));
        return list;
    }

    /**
     * Reads the home preview position from Settings.Secure, first under the full service name plus
     * the suffix (default -1), then under the short name. Example: SATURN has short name
     * "SaturnSuperWallpaper"; dropping the 14-character suffix gives "Saturn", so the key becomes
     * "Saturn_super_wallpaper_home_position" with default 0. A null context returns 0.
     */
    private static int getSuperWallpaperHomePosition(Context context, String serviceName) {
        int position = 0;
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            position = Settings.Secure.getInt(contentResolver, serviceName + SUPER_WALLPAPER_HOME_POSITION, -1);
            if (position == -1) {
                String suffix = "_super_wallpaper_home_position";
                // 46 is the char code of '.', so the substring starts just after the last package
                // separator and ends before the "SuperWallpaper" suffix.
                int index = serviceName.lastIndexOf(46);
                String shortName = serviceName.substring(index + 1, serviceName.length() - SUPER_WALLPAPER_SUFFIX.length());
                position = Settings.Secure.getInt(contentResolver, upperCaseFirstChar(shortName) + suffix, 0);
            }
        }
        Log.getFullLogger(context).info(TAG, "getSuperWallpaperHomePosition " + serviceName + " " + position);
        return position;
    }

    /**
     * Returns "" for null or empty input; otherwise capitalises only the first character using the
     * default locale, e.g. "saturn" → "Saturn".
     */
    private static String upperCaseFirstChar(String text) {
        if (TextUtils.isEmpty(text) || text.length() == 0) {
            return "";
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Prefers the legacy MI_LOCK_WALLPAPER file when it is a regular file, otherwise asks
     * ThemeResources for the system lockscreen wallpaper path.
     */
    private static String getKeyguardImagePath() {
        File tmpFile = new File(MI_LOCK_WALLPAPER);
        if (tmpFile.exists() && tmpFile.isFile()) {
            return tmpFile.getPath();
        }
        return ThemeResources.getSystem().getLockscreenWallpaper().getPath();
    }

    /**
     * @noinspection SameParameterValue
     */
    public static String getMagicDarkModeWallpaperImageFilePath(boolean isLock, boolean dark, boolean isSmall) {
        // Builds a per-user image path in the magic directory. Example: isLock true, dark true,
        // isSmall false for user id 0 gives WALLPAPER_MAGIC_DIR +
        // "users/0/wallpaper/lock_wallpaper_dark.jpg"; with dark false the name is
        // "lock_wallpaper.jpg", and isSmall inserts "_small" before the dark suffix.
        String imageName = isLock ? LOCK_WALLPAPER_IMAGE_NAME : DESKTOP_WALLPAPER_IMAGE_NAME;
        if (isSmall) {
            imageName += "_small";
        }

        if (dark) {
            return getMagicDarkModeWallpaperDir() + imageName + "_dark.jpg";
        } else {
            return getMagicDarkModeWallpaperDir() + imageName + ".jpg";
        }
    }

    /**
     * Scoped by UserHandle.myUserId(), so each user has a separate dark-mode image directory.
     */
    private static String getMagicDarkModeWallpaperDir() {
        return WALLPAPER_MAGIC_DIR + "users/" + UserHandle.myUserId() + "/wallpaper/";
    }

    /**
     * Runs on the move to Android V. If the home screen is a super wallpaper, every target is
     * cleared to "none", screen scrolling is set to 0, and the theme gets the U-to-V notice; any
     * other home type is left alone.
     */
    public static void checkRestoreDefault(Context context) {
        MiuiWallpaperManagerService miuiWallpaperManagerService = MiuiWallpaperManagerService.getInstance();
        // 桌面为超级壁纸时恢复成默认壁纸
        String mMiuiWallpaperType = miuiWallpaperManagerService.getMiuiWallpaperType(1);
        if ("super_wallpaper".equals(mMiuiWallpaperType)) {
            miuiWallpaperManagerService.clearWallpaper(MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL, "none");
            SystemSettingUtils.setScrollWithScreen(0);
            notifyThemeAndroidVersionUpdate(context, new NotifyThemeUtil.FromAndroidUToV());
        }
    }

    /**
     * Carries one screen's restore plan from detection to recovery. type chooses the setter in the
     * recover methods; the other fields are filled only for the types that read them: paths for
     * video, dark, sensor and keyguard files, bitmap for desktop image, maml and gallery, json for
     * keyguard gallery, and pkgName and serviceName for super wallpapers.
     */
    private static class RestoreData {
        /**
         * MiuiWallpaperManager#MI_WALLPAPER_TYPE*
         */
        String type;
        String serviceName;
        String pkgName;
        String videoPath;
        boolean enableDark;
        /**
         * Copied into the video setter's loop argument; it is false unless the theme provider
         * reported looping.
         */
        boolean loop;
        String imagePath;
        /**
         * Holds the system bitmap read in restoreDesktopWallpaper, or the decoded lock image for a
         * shared gallery; it is never set on lock data.
         */
        Bitmap bitmap;
        String imageNormalPath;
        String imageDarkPath;
        /**
         * Magazine wallpaper info string, set only for the keyguard gallery type.
         */
        String json;

        /**
         * Text form for logging, covering every field including the bitmap's default description.
         */
        @Override
        public String toString() {
            return "RestoreData{" + "type='" + type + '\'' +
                    ", serviceName='" + serviceName + '\'' +
                    ", pkgName='" + pkgName + '\'' +
                    ", videoPath='" + videoPath + '\'' +
                    ", enableDark=" + enableDark +
                    "', loop=" + loop +
                    "', imagePath='" + imagePath + '\'' +
                    ", bitmap=" + bitmap +
                    "', imageNormalPath='" + imageNormalPath + '\'' +
                    ", imageDarkPath='" + imageDarkPath + '\'' +
                    ", json='" + json + '\'' +
                    '}';
        }
    }
}
