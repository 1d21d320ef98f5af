/*
 * Helpers for wallpaper engine surfaces: they release an engine's SurfaceControl or set a
 * surface's dequeue timeout through reflection, and post SurfaceControl transactions for blur,
 * blend modes and visibility to the main thread. needResponseConfigChange decides from device
 * type, OS level and the WallpaperConfig versions whether a configuration change must be handled.
 * Reflection failures are logged and swallowed, so callers get no signal that a call did not take
 * effect.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;

import miui.os.Build;

import miuix.util.Log;

public class WallpaperUtils {
    private static final String TAG = "MiuiWallpaper-WallpaperUtils";

    private static final int RESPONSE_CONFIG_LAUNCHER_VERSION_LIMIT = 1;
    private static final int RESPONSE_CONFIG_FRAMEWORK_VERSION_LIMIT = 1;

    public static void releaseEngineSurfaceControl(Context context, WallpaperService.Engine engine) {
        try {
            // Reads the engine's private mSurfaceControl field by reflection; a null field is
            // skipped rather than released.
            SurfaceControl surfaceControl = (SurfaceControl) ReflectUtil.getObjectField(engine, WallpaperService.Engine.class, "mSurfaceControl");
            Log.getFullLogger(context).error(TAG, "get SurfaceControl = " + surfaceControl);
            if (surfaceControl != null) {
                surfaceControl.release();
            }
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "releaseEngineSurfaceControl fail", e);
        }
    }

    public static void setSurfaceTimeOut(Context context, SurfaceHolder surfaceHolder){
        try {
            Log.getFullLogger(context).info(TAG, "player onEngineDestroyed");
            // Calls setDequeueTimeout(-1) on the holder's Surface by reflection; any failure,
            // including a missing method, is only logged.
            ReflectUtil.callObjectMethod(surfaceHolder.getSurface(), "setDequeueTimeout", new Class[]{int.class}, Integer.valueOf(-1));
        } catch (Exception e) {
            Log.getFullLogger(context).info(TAG, "player onEngineDestroyed fail, "+e);
        }
    }

    /**
     * Returns false only for a tablet whose framework and launcher versions both reach 1, or for a
     * fold device on Android V or later. Example: a tablet before WallpaperConfig.init keeps both
     * versions at -1 and returns true unless it is also a fold device on Android V.
     */
    public static boolean needResponseConfigChange() {
        if (Build.IS_TABLET) {
            boolean isFrameworkVersionSupport = WallpaperConfig.getFrameworkVersionToWallpaper() >= RESPONSE_CONFIG_FRAMEWORK_VERSION_LIMIT;
            boolean isLauncherVersionSupport = WallpaperConfig.getLauncherVersionToWallpaper() >= RESPONSE_CONFIG_LAUNCHER_VERSION_LIMIT;
            if (isFrameworkVersionSupport && isLauncherVersionSupport) return false;
        }
        if (SystemBuildUtil.IS_ANDROID_V_AT_LEAST && SystemSettingUtils.IS_FOLD_DEVICE) {
            return false;
        }
        return true;
    }

    public static void setSelfBlurRadius(Context context, SurfaceControl sc, int radius) {
        // Each call builds a new Transaction and applies it on the main thread, so the radius
        // takes effect after this method returns, not during it.
        ThreadUtils.runOnMainThread(() -> {
            try {
                ReflectUtil.callObjectMethod(new SurfaceControl.Transaction(), SurfaceControl.Transaction.class, "setSelfBlurRadius", new Class[]{SurfaceControl.class, int.class}, new Object[]{sc, radius}).apply();
            } catch (Exception e) {
                Log.getFullLogger(context).info(TAG, "setSelfBlurRadius fail" + e);
            }
        });
    }

    public static void setMiBlendModes(Context context,SurfaceControl sc, int[][] bls) {
        // As with the blur radius, a fresh Transaction is applied on the main thread, and a failed
        // reflective lookup only logs.
        ThreadUtils.runOnMainThread(() -> {
            try {
                ReflectUtil.callObjectMethod(new SurfaceControl.Transaction(), SurfaceControl.Transaction.class, "setMiBlendModes", new Class[]{SurfaceControl.class, int[][].class}, new Object[]{sc, bls}).apply();
            } catch (Exception e) {
                Log.getFullLogger(context).info(TAG, "setMiBlendModes fail" + e);
            }
        });
    }

    /**
     * @param visible 是否显示 wallpaperSc
     */
    public static void showWallpaperSC(boolean visible, SurfaceControl wallpaperSc) {
        // Visibility gets its own transaction on the main thread, so it is not combined with any
        // blur or blend-mode transaction.
        ThreadUtils.runOnMainThread(() -> {
            SurfaceControl.Transaction t = new SurfaceControl.Transaction();
            t.setVisibility(wallpaperSc, visible);
            t.apply();
        });
    }
}
