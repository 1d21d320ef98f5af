/*
 * Opens private SharedPreferences files in device-protected storage when such a context can be
 * created, so the values are readable before the user first unlocks. Otherwise it falls back to
 * the given context's normal storage. The default file holds the current lock screen wallpaper
 * info and result, read and written by KeyguardWallpaperUtils, plus a flag recording whether the
 * status bar color was recalculated.
 */
package com.miui.miwallpaper.fashiongallery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class PreferenceUtils {
    public static final String PREF_KEY_UPDATE_TRACK_TIME = "pref_key_update_track_time";
    public static final String PREF_KEY_LAST_OVERLAY_TYPE = "pref_key_last_overlay_type";
    public static final String PREF_KEY_CURRENT_LOCK_SCREEN_WALLPAPER_INFO = "pref_key_current_lock_screen_wallpaper_info";
    public static final String PREF_KEY_CURRENT_LOCK_SCREEN_WALLPAPER_RESULT = "pref_key_current_lock_screen_wallpaper_result";
    private final static String SP_MI_WALLPAPER_SP = "mi_wallpaper_sharedpreference";

    private PreferenceUtils() {

    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return getSharedPreferences(context, SP_MI_WALLPAPER_SP);
    }

    /**
     * ContextCompat returns null on platform levels without device-protected storage, so the
     * caller's own context is used there instead.
     */
    private static Context getContext(Context context) {
        Context prefsContext = ContextCompat.createDeviceProtectedStorageContext(context);
        if (prefsContext != null) {
            return prefsContext;
        } else {
            return context;
        }
    }

    /**
     * Returns null for a null context or a null or empty name; each caller has to handle that
     * null.
     */
    public static SharedPreferences getSharedPreferences(Context context, String sharePreferenceName) {
        if (context == null || TextUtils.isEmpty(sharePreferenceName)) {
            return null;
        }
        return getContext(context).getSharedPreferences(sharePreferenceName, Context.MODE_PRIVATE);
    }

    public static final String STATUS_BAR_COLOR_RECALCULATED = "status_bar_color_recalculated";

    /**
     * False when the preferences cannot be opened or the key was never written.
     */
    public static boolean hasRecalculatedStatusBar(Context context) {
        boolean recalculated = false;
        SharedPreferences sharedPreferences = PreferenceUtils.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            recalculated = sharedPreferences.getBoolean(STATUS_BAR_COLOR_RECALCULATED, false);
        }
        return recalculated;
    }

    /**
     * Does nothing when the preferences cannot be opened, for example with a null context.
     */
    public static void setRecalculatedStatusBar(Context context, boolean recalculated) {
        SharedPreferences sharedPreferences = PreferenceUtils.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(STATUS_BAR_COLOR_RECALCULATED, recalculated).apply();
        }
    }
}
