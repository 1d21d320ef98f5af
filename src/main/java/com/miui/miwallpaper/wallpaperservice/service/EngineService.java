/*
 * Declares the contract that a wallpaper engine implementation exposes to its host. Surface
 * lifecycle, visibility, keyguard show and hide, screen turning on and off, wallpaper updates,
 * redraw control and dump output are abstract. The many optional hooks, such as effects, video
 * frames, zoom and ambient mode, are default no-ops or fixed return values, so an implementation
 * overrides only what it supports. setEngine gives the implementation its engine.
 * setAnimationCallback gives it an UpdateAnimationCallback through which it reports animation
 * values.
 */
package com.miui.miwallpaper.wallpaperservice.service;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public interface EngineService {
    /**
     * These are report delays picked by wallpaper kind: image wallpapers use the shorter value of
     * 50 and video wallpapers use 400.
     */
    int IMAGE_REPORT_DELAY = 50;
    int VIDEO_REPORT_DELAY = 400;

    void onSurfaceCreated(SurfaceHolder holder);

    void onSurfaceDestroyed(SurfaceHolder holder);

    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void onVisibilityChanged(boolean visible);

    /**
     * This no-argument overload does nothing by default, while the boolean form above is abstract,
     * so every implementer must handle the boolean form.
     */
    default void onVisibilityChanged() {
    }


    void onDestroy();

    boolean enableShow(String from);

    default boolean isPreview() {
        return false;
    }

    default void onOffsetsChanged(float xOffset, float yOffset,
                                  float xOffsetStep, float yOffsetStep,
                                  int xPixelOffset, int yPixelOffset) {
    }

    default void onConfigurationChanged(Configuration newConfig) {
    }

    void setNeedRedraw(boolean needRedraw);

    void onWallpaperUpdate(String action, int wallpaperFlag);

    /**
     * Returns -1 whenever an implementation does not override it.
     */
    default int getWallpaperFlag() {
        return -1;
    }

    void onEngineCreate(SurfaceHolder holder);

    /**
     * The no-argument form is an optional no-op, but the parameterized form below is abstract, so
     * every implementer must handle it.
     */
    default void showKeyguardWallpaper() {
    }

    void showKeyguardWallpaper(boolean rebuildSurface, int wallpaperFlag);

    void hideKeyguardWallpaper();

    void hideKeyguardWallpaper(boolean destroySurface, int wallpaperFlag);

    default void changeScrollWithScreen(boolean scrollWithScreen) {
    }

    void onEngineDestroyed(Consumer<Boolean> destroyCallback);

    void onScreenTurningOff();

    void onScreenTurningOn();

    void setAnimationCallback(UpdateAnimationCallback animationCallback);

    default void updateAlphaByWindowParam(float alpha) {
    }

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    //super wallpaper
    default void updateKeyguardWallpaperRatio(float ratio, long duration) {
    }

    default void updateVideoWallpaperFrame(int frame) {
    }

    /**
     * Returns false only when the device is both at Android V or later and a foldable device. For
     * example, a non-foldable device on V gets true, and a foldable device below V also gets true.
     */
    default boolean needResponseConfigChange() {
        return !SystemBuildUtil.IS_ANDROID_V_AT_LEAST || !SystemSettingUtils.IS_FOLD_DEVICE;
    }

    default void onWallpaperRedraw() {

    }

    default void onResolutionChanged() {
    }

    /**
     * By default this returns the very Rect it was given, unchanged, so overriders may return an
     * adjusted frame instead.
     */
    default Rect getSurfaceSize(Rect surfaceFrame) {
        return surfaceFrame;
    }

    /**
     * Accepts an untyped Object, so implementations must cast it themselves. By default it is
     * ignored, matching supportsZoomOutWallpaper, which returns false.
     */
    default void setZoomOut(Object zoomOut) {
    }

    default boolean supportsZoomOutWallpaper() {
        return false;
    }

    default void showWallpaperUnlockAnim() {
    }

    default void controlVideoDepth(int percent) {
    }

    /**
     * Returns null rather than an empty list when not overridden, so callers must null-check the
     * result.
     */
    default List<Bitmap> getVideoDepthScreenshot() {
        return null;
    }

    default void changeEffectToPreview(int effect, int intensity, int speed, boolean isPreview, ParcelFileDescriptor bitmapDescriptor) {
    }

    default void changeWallpaperEffect(int effect, int intensity, int noise) {

    }

    default void onCommand(String action) {
    }

    default void setLockscreenVideoSurface(Surface touchableSurface, Surface touchableSurfaceParent) {

    }

    default void onSuperSaveBatteryModeChange(boolean isEnabled) {

    }

    default void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {

    }

    default void onAllUseEffectStatusChanged(String status, int animate) {

    }

    default void notifyFSAODAnimStart() {
    }

    default void updateAlphaBySC(float alpha) {
    }

    void setEngine(WallpaperService.Engine engine);

    default void onSameImageWallpaperUpdate(boolean sameWallpaper, boolean lastEngineVisible) {
    }

    /**
     * Returns null unless overridden, so callers cannot assume a worker handler exists.
     */
    default Handler getWorkerHandler() {
        return null;
    }
}
