/*
 * Reads, caches and writes the system setting "lock_wallpaper_provider_authority", which names the
 * content provider that currently supplies the lock-screen wallpaper, and checks that value
 * against known authority strings. getWallpaperAuthority fills a process-wide volatile cache on
 * first use and registers a one-time settings observer that refreshes the cache on later changes.
 * The setter writes both the cache and the setting. isKeyguardCustomWallpaper,
 * isThemeCarousalOpened and getLockWpState all work from the cached value, and
 * closeThemeCarousalIfNeeded clears the setting when the auto-change authority is active.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import java.util.concurrent.atomic.AtomicBoolean;

import miui.os.Build;

public class WallpaperAuthorityUtil {
    /**
     * Launcher None Wallpaper
     */
    public static final String APPLY_HOME_NONE_PROVIDER_AUTHORITY = "com.miui.home.none_provider";
    /**
     * Android Lock Wallpaper
     */
    public static final String APPLY_ANDROID_LOCK_WALLPAPER_AUTHORITY = "com.miui.miwallpaper.android_lock_wallpaper";
    /**
     * Theme Lock Wallpaper
     */
    public static final String APPLY_THEME_LOCK_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lockwallpaper";
    /**
     * Theme Set Lock Wallpaper
     */
    public static final String APPLY_THEME_SET_LOCK_WALLPAPER_AUTHORITY = "com.android.thememanager.set_lockwallpaper";
    /**
     * Theme Lock - Live Wallpaper
     */
    public static final String APPLY_THEME_LOCK_LIVE_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lock_live_wallpaper";
    /**
     * Theme Lock - Video Wallpaper
     */
    public static final String APPLY_THEME_LOCK_VIDEO_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_lock_video_wallpaper";
    /**
     * Theme Carousal - Automatically Changing Wallpaper
     */
    public static final String APPLY_THEME_AUTO_CHANGE_WALLPAPER_AUTHORITY = "com.android.thememanager.theme_auto_change_wallpaper";
    /**
     * Lock Magazine Wallpaper (international build)
     */
    private static final String PROVIDER_URI_LOCK_SCREEN_MAGAZINE_GLOBAL = "com.miui.android.fashiongallery.lockscreen_magazine_provider";
    /**
     * Lock Magazine Wallpaper
     */
    private static final String PROVIDER_URI_LOCK_SCREEN_MAGAZINE_CN = "com.xiaomi.tv.gallerylockscreen.lockscreen_magazine_provider";
    /**
     * Default Lock Magazine Wallpaper for the current build
     */
    public static final String PROVIDER_URI_LOCK_MAGAZINE_DEFAULT = Build.IS_INTERNATIONAL_BUILD ? PROVIDER_URI_LOCK_SCREEN_MAGAZINE_GLOBAL : PROVIDER_URI_LOCK_SCREEN_MAGAZINE_CN;
    /**
     * Chosen once at class initialisation from the build flag, so getLockWpState compares against
     * the global magazine authority on international builds and the CN one otherwise.
     */
    private static final String APPLY_MAGAZINE_DEFAULT_AUTHORITY = PROVIDER_URI_LOCK_MAGAZINE_DEFAULT;
    /**
     * Gallery - Cloud Baby Wallpaper
     */
    public static final String APPLY_GALLERY_CLOUD_BABY_WALLPAPER_AUTHORITY = "com.miui.gallery.cloud.baby.wallpaper_provider";
    private static final String TAG = "MiuiWallpaper-WpAuthority";

    /**
     * Volatile because the observer callback writes it on a thread other than the callers'; an
     * empty or null value means "not loaded yet" and triggers a settings read.
     */
    private static volatile String sValLockWpAuthority;

    /**
     * The settings observer is registered only once per process.
     */
    private static final AtomicBoolean sObserverRegistered = new AtomicBoolean(false);

    /**
     * Custom Keyguard Wallpaper
     */
    public static boolean isKeyguardCustomWallpaper(Context context) {
        // Returns true for five authorities; the plain theme lock wallpaper authority and the
        // none-provider fallback both give false.
        String wpAuthority = getWallpaperAuthority(context);

        return APPLY_THEME_SET_LOCK_WALLPAPER_AUTHORITY.equals(wpAuthority)
                || APPLY_THEME_LOCK_LIVE_WALLPAPER_AUTHORITY.equals(wpAuthority)
                || APPLY_THEME_LOCK_VIDEO_WALLPAPER_AUTHORITY.equals(wpAuthority)
                || APPLY_ANDROID_LOCK_WALLPAPER_AUTHORITY.equals(wpAuthority)
                || APPLY_THEME_AUTO_CHANGE_WALLPAPER_AUTHORITY.equals(wpAuthority);
    }

    public static String getWallpaperAuthority(Context context) {
        // The setting is read only when the cache is empty, so after the first load, changes reach
        // callers through the observer or the setter rather than by re-reading.
        if (TextUtils.isEmpty(sValLockWpAuthority)) {
            Uri uri = Settings.System.getUriFor("lock_wallpaper_provider_authority");
            // compareAndSet lets exactly one caller register the observer, even if several threads
            // arrive here together with an empty cache.
            if (sObserverRegistered.compareAndSet(false, true)) {
                // The observer outlives this call, so it keeps the application context when one is
                // available instead of the caller's context.
                final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                appContext.getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        sValLockWpAuthority = getSystemSettings(appContext, "lock_wallpaper_provider_authority");
                    }
                });
            }
            // The read comes after registration, so a change made between the two steps is still
            // delivered to the observer.
            sValLockWpAuthority = getSystemSettings(context, "lock_wallpaper_provider_authority");
        }

        // The fallback is stored in the cache, so later calls skip the settings read until the
        // observer or setter replaces it.
        if (TextUtils.isEmpty(sValLockWpAuthority)) {
            sValLockWpAuthority = APPLY_HOME_NONE_PROVIDER_AUTHORITY;
        }

        return sValLockWpAuthority;
    }

    private static String getSystemSettings(Context context, String key) {
        String value = Settings.System.getString(context.getContentResolver(), key);
        LogXKt.i(TAG, "getSystemSettings: " + key + "=" + value);
        return value;
    }

    public static boolean setWallpaperAuthoritySystemSetting(Context context, String lockWp) {
        // The cache is updated before the write, whether or not putString succeeds; passing null
        // empties the cache, so the next getWallpaperAuthority re-reads the setting.
        sValLockWpAuthority = lockWp;
        return Settings.System.putString(context.getContentResolver(), "lock_wallpaper_provider_authority", lockWp);
    }

    public static Pair<Boolean, String> getLockWpState(Context context) {
        // Loads the cache first if needed; the pair is (authority equals the build's default
        // magazine authority, authority). Example: the authority "com.miui.home.none_provider"
        // gives (false, that string).
        if (TextUtils.isEmpty(sValLockWpAuthority)) {
            getWallpaperAuthority(context);
        }
        boolean isOpen = APPLY_MAGAZINE_DEFAULT_AUTHORITY.equals(sValLockWpAuthority);
        return new Pair<>(isOpen, sValLockWpAuthority);
    }

    public static boolean isGalleryCloudBabyWallpaper(String wallpaperAuthority) {
        return APPLY_GALLERY_CLOUD_BABY_WALLPAPER_AUTHORITY.equals(wallpaperAuthority);
    }

    public static boolean isThemeAutoChangeWallpaperOpened(String wallpaperAuthority) {
        return APPLY_THEME_AUTO_CHANGE_WALLPAPER_AUTHORITY.equals(wallpaperAuthority);
    }

    public static boolean isThemeCarousalOpened(Context context) {
        final String wallpaperAuthority = getWallpaperAuthority(context);
        return isThemeAutoChangeWallpaperOpened(wallpaperAuthority);
    }

    /**
     * Writing null resets the cache, so the next lookup re-reads the setting; if the setting is
     * now empty, the lookup reports the none-provider authority, which isThemeCarousalOpened
     * treats as closed.
     */
    public static void closeThemeCarousalIfNeeded(Context context) {
        if (isThemeCarousalOpened(context)) {
            setWallpaperAuthoritySystemSetting(context, null);
        }
    }
}
