/*
 * Opens the platform's default wallpaper stream for the given wallpaper flag by calling
 * WallpaperManager's hidden static openDefaultWallpaper(Context, int) through reflection, with the
 * application instance as context. Any failure is logged and turned into a null return, so callers
 * must handle null.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.util.Log;

import com.miui.miwallpaper.MiWallpaperApplication;

import java.io.InputStream;

public class WallpaperManagerReflectUtil {
    private static final String TAG = "WallpaperManagerReflect";

    public static InputStream openDefaultWallpaper(int which) {
        try {
            return (InputStream) ReflectUtil.callStaticObjectMethod(WallpaperManager.class, InputStream.class, "openDefaultWallpaper", new Class[]{Context.class, Integer.TYPE}, new Object[]{MiWallpaperApplication.getInstance(), which});
        } catch (Exception e) {
            Log.e(TAG, "openDefaultWallpaper fail", e);
            return null;
        }
    }
}
