/*
 * Reads and writes lock screen wallpaper state kept in three places: the default preferences file
 * from PreferenceUtils, the secure setting lock_screen_magazine_status, and the system theme
 * resources. notifyMagazineClose ties these together. It reads the secure setting and records the
 * result in a static flag. It may then clear the setting and notify the lock magazine provider
 * through ContentProviderUtils. Finally it passes the lock wallpaper state on to the manager
 * service.
 */
package com.miui.miwallpaper.fashiongallery.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelper;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;

import miui.content.res.ThemeResources;

import miuix.util.Log;

public class KeyguardWallpaperUtils {
    private final static String TAG = "MiuiWallpaper-KeyguardWallpaperUtils";

    /**
     * Static and unsynchronized; notifyMagazineClose sets it to true when the magazine status was
     * off at that call, and isKeyguardPictorialChangeClose() reads it.
     */
    public static boolean isKeyguardPictorialChangeClose = false;

    /**
     * apply() commits to disk asynchronously, but a read through the same preferences object right
     * afterwards already sees the new value.
     */
    public static void updateCurrentWallpaperInfo(Context context, String currentWallpaperInfo) {
        PreferenceUtils.getDefaultSharedPreferences(context).edit()
                .putString(PreferenceUtils.PREF_KEY_CURRENT_LOCK_SCREEN_WALLPAPER_INFO, currentWallpaperInfo).apply();
    }

    public static void updateCurrentGalleryWallpaperResult(Context context, String currentWallpaperResult) {
        PreferenceUtils.getDefaultSharedPreferences(context).edit()
                .putString(PreferenceUtils.PREF_KEY_CURRENT_LOCK_SCREEN_WALLPAPER_RESULT, currentWallpaperResult).apply();
    }

    /**
     * Returns an empty string when nothing has been stored yet.
     */
    public static String getCurrentWallpaperInfo(Context context) {
        String infoString = PreferenceUtils.getDefaultSharedPreferences(context)
                .getString(PreferenceUtils.PREF_KEY_CURRENT_LOCK_SCREEN_WALLPAPER_INFO, "");
        Log.getLogcatLogger().info(TAG,"getCurrentWallpaperInfo infoString=" + infoString);
        return infoString;
    }

    /**
     * True only when the system theme has neither kind of lock screen entry, each detected by its
     * "manifest.xml".
     */
    public static boolean isDefaultLockScreenTheme() {
        return !isMamlLockScreen() && !isSuperWallpaperTheme();
    }

    public static boolean isMamlLockScreen() {
        return ThemeResources.getSystem().containsAwesomeLockscreenEntry("manifest.xml");
    }

    public static boolean isSuperWallpaperTheme() {
        return ThemeResources.getSystem().containsSuperWallpaperLockscreenEntry("manifest.xml");
    }


    public static final String SYSTEM_SETTINGS_KEY_LOCKSCREEN_MAGAZINE_STATUS = "lock_screen_magazine_status";

    /**
     * Stored as 1 or 0; getLockScreenMagazineStatus treats any other value, and a missing setting,
     * as false.
     */
    public static void setLockScreenMagazineStatus(Context context, boolean magazineStatus) {
        Settings.Secure.putInt(context.getContentResolver(), SYSTEM_SETTINGS_KEY_LOCKSCREEN_MAGAZINE_STATUS,
                magazineStatus ? 1 : 0);
    }

    public static boolean getLockScreenMagazineStatus(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), SYSTEM_SETTINGS_KEY_LOCKSCREEN_MAGAZINE_STATUS,
                0) == 1;
    }

    /**
     * Example: when isMiui15OrOS is true, lockWpState.first is false and the status is 1, the flag
     * becomes false, the setting is cleared, the provider is notified and the effect type is set.
     * When the status is 0, the flag becomes true and only updateSystemFlagIfNeeded runs.
     */
    public static void notifyMagazineClose(Context context) {
        boolean magazineStatus = getLockScreenMagazineStatus(context);
        isKeyguardPictorialChangeClose = !magazineStatus;
        Pair<Boolean, String> lockWpState = WallpaperAuthorityUtil.getLockWpState(context);
        boolean isMiui15OrOS = SystemBuildUtil.isMiui15OrOS();
        // When isMiui15OrOS is true, the first value of the lock wallpaper pair decides; otherwise
        // isKeyguardCustomWallpaper decides. In both cases nothing is sent unless the status read
        // above was on.
        boolean needNotifySubscribeChanged = ((isMiui15OrOS && !lockWpState.first)
                || (!isMiui15OrOS && WallpaperAuthorityUtil.isKeyguardCustomWallpaper(context)))
                && magazineStatus;
        LogXKt.i(TAG, "notifyMagazineClose: magazineStatus=" + magazineStatus
                + " lockWpState=" + lockWpState);
        if (needNotifySubscribeChanged) {
            // The setting is cleared before the provider call, so it stays off even if that call
            // fails, because failures there are only logged.
            KeyguardWallpaperUtils.setLockScreenMagazineStatus(context, false);
            KeyguardWallpaperUtils.notifySubscriptionChange(context);
        }

        if (magazineStatus) {
            // Depends only on the status read at the start, not on whether a notification was
            // sent.
            SystemSettingUtils.setWallpaperEffectType(2, 0);
        }

        // Runs on every path, using the pair read before the setting was changed.
        MiuiWallpaperManagerService.getInstance().updateSystemFlagIfNeeded(lockWpState.first, lockWpState.second);
    }

    public static final String CALL_METHOD_SUBSCRIPTION_CHANGE = "subscriptionChange";

    /**
     * The provider call blocks the calling thread; the logged cost is the elapsed wall-clock
     * milliseconds, and the returned Bundle is ignored.
     */
    public static void notifySubscriptionChange(Context context) {
        long requestTime = System.currentTimeMillis();
        ContentProviderUtils.getResultFromProvider(context, KeyguardWallpaperHelper.CONTENT_URI_LOCK_MAGAZINE_DEFAULT,
                CALL_METHOD_SUBSCRIPTION_CHANGE, null, null);
        Log.getFullLogger(context).info(TAG, "notifySubscriptionChange cost time="
                + (System.currentTimeMillis() - requestTime)
                + ", current authority=" + WallpaperAuthorityUtil.getWallpaperAuthority(context));
    }

    public static boolean isKeyguardPictorialChangeClose() {
        return isKeyguardPictorialChangeClose;
    }
}
