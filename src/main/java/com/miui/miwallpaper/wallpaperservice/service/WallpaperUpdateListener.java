/*
 * Receives wallpaper update, keyguard show and hide, and screen-on/off events. It also drives the
 * related operations on its side: redraws, ratio changes, video frames and depth, effects, and
 * unlock animation. It hands out the surface handles as pairs of an Integer with a SurfaceControl,
 * plus a window reference typed as Object. Unlike EngineService, where most hooks are default
 * no-ops, most methods here are abstract; only four carry empty defaults, so an implementer must
 * supply the rest.
 */
package com.miui.miwallpaper.wallpaperservice.service;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceControl;

import java.util.List;

public interface WallpaperUpdateListener {
    void onWallpaperUpdate(String action, int wallpaperFlag);

    void showKeyguardWallpaper();

    void showKeyguardWallpaper(boolean rebuildSurface, int wallpaperFlag);

    void hideKeyguardWallpaper();

    void hideKeyguardWallpaper(boolean destroySurface, int wallpaperFlag);

    void onScreenTurningOff();

    void onScreenTurningOn();

    default void changeScrollWithScreen(boolean scrollWithScreen) {
    }

    void tryHideKeyguardSurface();

    /**
     * Returns an Integer paired with the SurfaceControl, so callers read both parts through
     * Pair.first and Pair.second.
     */
    Pair<Integer, SurfaceControl> getSurfaceControl();

    Pair<Integer, SurfaceControl> getBbqSurfaceControl();

    /**
     * Typed as Object, so callers must cast the result to whatever window type they expect.
     */
    Object getIWindow();

    void onRedraw();

    void redrawImageWallpaper(boolean show);

    void updateWallpaperRatio(float ratio, long ratioChangeDuration);

    //super wallpaper
    void updateVideoWallpaperFrame(int frame);

    void controlVideoDepth(int duration);

    void changeWallpaperEffect(int effect, int intensity, int noise);

    default void changeWallpaperEffectToPreview(int effect, int intensity, int noise, boolean start, ParcelFileDescriptor parcelFileDescriptor) {
    }

    default void onAllUseEffectStatusChanged(String status, int animate) {

    }

    void setLockscreenVideoSurface(Surface touchableSurface, Surface touchableSurfaceParent);

    List<Bitmap> getVideoDepthScreenshot();

    default void notifyFSAODAnimStart() {

    }

    void showWallpaperUnlockAnim();

    void onSuperSaveBatteryModeChange(boolean isEnable);

    void onSameImageWallpaperUpdate(boolean isSameImage, boolean useSameAnim);
}
