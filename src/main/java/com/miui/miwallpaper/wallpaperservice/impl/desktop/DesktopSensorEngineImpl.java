/*
 * Drives the system-wallpaper sensor video player and the desktop unlock animation renderer as the
 * keyguard is shown, hidden and swiped, and as the screen turns on or off. The constructor
 * configures the player once from the system sensor path and the frame-count and stiffness
 * settings, and marks it as not the lock-screen engine. Playback depends on whether the keyguard
 * shows the same sensor wallpaper. If it does, the player keeps running under the keyguard; if
 * not, the player is paused while the keyguard is shown. The swipe ratio is kept in mSwipeRatio
 * and reaches the renderer either directly or through the inherited mKeyguardRationAnimator.
 */
package com.miui.miwallpaper.wallpaperservice.impl.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.animation.DesktopUnlockIAnimationRenderer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.impl.SensorEngineImpl;

import miuix.util.Log;

/**
 * desktop sensor impl，handle show/hide/scroll show keyguard wallpaper
 *
 */
public class DesktopSensorEngineImpl extends SensorEngineImpl {

    /**
     * Last ratio applied. It is the animator's start value and the renderer's ratio for an
     * animated hide.
     */
    private float mSwipeRatio;

    public DesktopSensorEngineImpl(Context context) {
        super(context);
        String sensorPath = mWallpaperServiceController.getSensorPath(WallpaperManager.FLAG_SYSTEM);
        // bigIndex is its setting minus one (a count of 60 gives 59), while smallIndex takes its
        // setting unchanged.
        int bigIndex = SystemSettingUtils.getSensorVideoBigScreenFrameCount(mContext, WallpaperManager.FLAG_SYSTEM) - 1;
        int smallIndex = SystemSettingUtils.getSensorVideoSmallScreenFrameCount(mContext, WallpaperManager.FLAG_SYSTEM);
        int animIndex = SystemSettingUtils.getSensorVideoStiffness(mContext, WallpaperManager.FLAG_SYSTEM);
        mSensorMediaPlayer.setPlayParams(sensorPath, bigIndex, smallIndex, animIndex);
        mSensorMediaPlayer.setIsLockScreenEngine(false);
        mIAnimationWallpaperRenderer = new DesktopUnlockIAnimationRenderer(context);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Plays only when the engine is visible and the screen is on. Under a locked keyguard it
        // plays only if the keyguard shows the same sensor wallpaper.
        if (visible && mWallpaperServiceController.isScreenOn()) {
            if (mWallpaperServiceController.isKeyguardLocked()) {
                mSensorMediaPlayer.onVisibilityChanged(mWallpaperServiceController.isSameSensorWallpaper());
            } else {
                mSensorMediaPlayer.onVisibilityChanged(true);
            }
        } else {
            mSensorMediaPlayer.onVisibilityChanged(false);
        }
    }

    @Override
    public void showKeyguardWallpaper() {
        // With a different keyguard wallpaper the player is paused. With the same one it is left
        // as it is.
        if (!mWallpaperServiceController.isSameSensorWallpaper()) {
            mSensorMediaPlayer.onVisibilityChanged(false);
        }
    }

    @Override
    public void showKeyguardWallpaper(boolean needAnim, int animMode) {
        // For mode 3 without animation and a shared wallpaper, the player resumes first. The
        // no-argument overload then leaves it running because the wallpaper is the same.
        if (mWallpaperServiceController.isSameSensorWallpaper() && !needAnim && animMode == 3) {
            mSensorMediaPlayer.onVisibilityChanged(true);
        }
        showKeyguardWallpaper();
    }

    @Override
    public void hideKeyguardWallpaper() {
        // Resumes playback whichever wallpaper the keyguard showed.
        mSensorMediaPlayer.onVisibilityChanged(true);
    }

    @Override
    public void hideKeyguardWallpaper(boolean wallpaperAnimation, int duration) {
        // An animated hide starts the renderer from the stored ratio; otherwise the ratio is reset
        // to 0 at once. Both paths then resume playback through the no-argument hide.
        if (wallpaperAnimation) {
            WallpaperUtils.showWallpaperSC(true, ((UniversalWallpaper.UniversalEngine) mEngine).getSurfaceControl());
            mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
            mIAnimationWallpaperRenderer.startAnim(duration);
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
        } else {
            updateKeyguardWallpaperRatio(0, 0);
        }
        hideKeyguardWallpaper();
    }

    @Override
    public void onScreenTurningOn() {
        // Only for a shared sensor wallpaper: resumes playback and puts the ratio and the renderer
        // back to 0, cancelling any renderer animation first.
        if (mWallpaperServiceController.isSameSensorWallpaper()) {
            mSensorMediaPlayer.onVisibilityChanged(true);
            mSwipeRatio = 0f;
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            }
            mIAnimationWallpaperRenderer.updateAnim(mSwipeRatio);
        }
    }

    @Override
    public void onScreenTurningOff() {
        mSensorMediaPlayer.onVisibilityChanged(false);
    }

    @Override
    public void showWallpaperUnlockAnim() {
        Log.getFullLogger(mContext).info(TAG, "no need showWallpaperUnlockAnim, hide keyguard wallpaper");
        // No unlock animation is run. The controller singleton is asked to hide the keyguard
        // wallpaper instead.
        WallpaperServiceController.getInstance().hideKeyguardWallpaper();
    }

    @Override
    public void updateKeyguardWallpaperRatio(float swipeRatio, long duration) {
        // Ignored unless the sensor wallpaper is shared and super save mode is off, and while the
        // renderer animates. An ignored call leaves mSwipeRatio unchanged.
        if (!mWallpaperServiceController.isSameSensorWallpaper() || mWallpaperServiceController.isSuperSaveModeOn() || mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }
        // A duration of 0 sets the ratio directly. Otherwise the animator goes from the previous
        // ratio to the new one, for example from 0 to 0.5 over 200 ms, and feeds each frame to the
        // renderer.
        if (duration == 0) {
            mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
        } else {
            mKeyguardRationAnimator.setDuration(duration);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, swipeRatio);
            // Removing old listeners keeps repeated calls from stacking up on the shared animator.
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener(animation -> mIAnimationWallpaperRenderer.updateAnim((Float) animation.getAnimatedValue()));
            mKeyguardRationAnimator.start();
        }
        // Stored as the target even while the animation is still running, so the next change
        // starts from it.
        mSwipeRatio = swipeRatio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_SYSTEM;
    }
}
