/*
 * Names a separate preferences file, "miwallpaper", and its keys; it is opened through
 * PreferenceUtils, so it uses the same storage choice and gives null for a null context.
 */
package com.miui.miwallpaper.fashiongallery.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPMiWallpaper {

    public static final String SP_NAME_MI_WALLPAPER = "miwallpaper";
    public static final String SP_KEY_AUDIO = "audio";
    public static final String SP_KEY_PATH = "path";
    public static final String SP_KEY_VIDEO_FILE_RES = "videofileres";

    public static SharedPreferences getMiWallpaperSP(Context context) {
        return PreferenceUtils.getSharedPreferences(context, SP_NAME_MI_WALLPAPER);
    }
}
