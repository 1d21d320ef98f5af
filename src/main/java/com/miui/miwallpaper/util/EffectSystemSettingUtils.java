package com.miui.miwallpaper.util;

import android.content.Context;
import android.content.res.Configuration;

import com.miui.miwallpaper.utils.SystemSettingUtils;

/**
 * The settings that the GL effect code reads; the device flags hand on to SystemSettingUtils.
 */
public class EffectSystemSettingUtils {
    public static final boolean IS_FOLD_DEVICE = SystemSettingUtils.IS_FOLD_DEVICE;
    public static final boolean NEED_ROTATE_WALLPAPER = SystemSettingUtils.NEED_ROTATE_WALLPAPER;

    public static boolean isLargeScreen(Context context) {
        return SystemSettingUtils.isLargeScreen(context);
    }

    public static boolean isScreenOrientationLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
