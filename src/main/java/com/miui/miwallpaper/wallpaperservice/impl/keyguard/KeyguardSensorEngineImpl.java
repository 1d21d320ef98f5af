/*
 * Plays a sensor-driven video on the lock screen. Playback is tied to visibility: the player is
 * set to visible only when alpha is exactly 1, the device is locked and the screen is on.
 * Otherwise it is set to invisible. The constructor reads the video path, frame range and rate
 * from settings. Alpha travels through an AlphaCallback and is 0 when none is set. Swipe ratios
 * drive the unlock renderer the same way as in the video engine. mSwipeRatio holds the last
 * target, seeds the hide animation and is cleared on screen off.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.app.WallpaperManager;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.wallpaperservice.impl.SensorEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import miuix.util.Log;

public class KeyguardSensorEngineImpl extends SensorEngineImpl implements KeyguardEngineService {

    private AlphaCallback mAlphaCallback;
    protected float mSwipeRatio;

    public KeyguardSensorEngineImpl(Context context) {
        super(context);
        String dynamicPath = mWallpaperServiceController.getSensorPath(WallpaperManager.FLAG_LOCK);
        // Subtracting 1 turns the big-screen frame count into a zero-based last index, while the
        // small-screen count is passed unchanged. For example, counts of 60 and 30 give start 59
        // and end 30.
        int startFrameIndex = SystemSettingUtils.getSensorVideoBigScreenFrameCount(mContext, WallpaperManager.FLAG_LOCK) - 1;
        int endFrameIndex = SystemSettingUtils.getSensorVideoSmallScreenFrameCount(mContext, WallpaperManager.FLAG_LOCK);
        // The frameRate argument is taken from getSensorVideoStiffness.
        int frameRate = SystemSettingUtils.getSensorVideoStiffness(mContext, WallpaperManager.FLAG_LOCK);
        mSensorMediaPlayer.setPlayParams(dynamicPath, startFrameIndex, endFrameIndex, frameRate);
        mSensorMediaPlayer.setIsLockScreenEngine(true);

        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(context);
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_LOCK;
    }

    @Override
    public void onScreenTurningOn() {
        // The player is told about screen-on only when isLinkAgeAOD is true.
        if (SystemSettingUtils.isLinkAgeAOD()) {
            mSensorMediaPlayer.onScreenTurningOn();
        }
        boolean keyguard = mWallpaperServiceController.isKeyguardLocked();
        if (getAlpha() != 0.0f && keyguard && !mWallpaperServiceController.isSameSensorWallpaper()
                && !mWallpaperServiceController.isSuperSaveModeOn()) {
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
        }
        // Alpha must be exactly 1.0f, so a partially faded wallpaper does not trigger playback
        // here.
        if (keyguard && getAlpha() == 1.0f) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn before playVideo");
            onVisibilityChanged(true);
        }
    }

    @Override
    public void onScreenTurningOff() {
        if (SystemSettingUtils.isLinkAgeAOD()) {
            mSensorMediaPlayer.onScreenTurningOff();
        }
        mSwipeRatio = 0f;
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        }
        // In super save mode, or when AOD uses the super wallpaper, a fully shown wallpaper is
        // hidden and playback stopped as the screen goes off.
        if (getAlpha() == 1.0f && (mWallpaperServiceController.isSuperSaveModeOn()
                || mWallpaperServiceController.isAodUsingSuperWallpaper())) {
            updateAlpha(0.0f);
            onVisibilityChanged(false);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Any failed condition, including visible with alpha below 1, sets the player to
        // invisible.
        if (visible && getAlpha() == 1.0f && mWallpaperServiceController.isKeyguardLocked() && mWallpaperServiceController.isScreenOn()) {
            Log.getFullLogger(mContext).info(TAG, "onVisibilityChanged before playVideo");
            mSensorMediaPlayer.onVisibilityChanged(true);
        } else {
            mSensorMediaPlayer.onVisibilityChanged(false);
        }
    }

    @Override
    public void showKeyguardWallpaper() {
        if (!mWallpaperServiceController.isSameSensorWallpaper() && !mWallpaperServiceController.isAodUsingSuperWallpaper()
                && mWallpaperServiceController.isKeyguardLocked()) {
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
            // The player is set visible directly, without onVisibilityChanged's alpha and screen
            // checks, even when an animation was only cancelled.
            mSensorMediaPlayer.onVisibilityChanged(true);
        }
    }

    @Override
    public void showKeyguardWallpaper(boolean needAnim, int effectType) {
        // needAnim and effectType are ignored.
        showKeyguardWallpaper();
    }

    @Override
    public void showWallpaperUnlockAnim() {
        updateAlpha(0.0f);
        mSensorMediaPlayer.onVisibilityChanged(false);
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long duration) {
        // The guard uses isSameSensorWallpaper where the video engine checks the layer state.
        if (!mWallpaperServiceController.isSameSensorWallpaper() && !mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            if (duration == 0) {
                mIAnimationWallpaperRenderer.updateAnim(ratio);
            } else {
                mKeyguardRationAnimator.setDuration(duration);
                mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
                mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
                mKeyguardRationAnimator.removeAllUpdateListeners();
                mKeyguardRationAnimator.addUpdateListener(
                        animation -> mIAnimationWallpaperRenderer.updateAnim((float) animation.getAnimatedValue()));
                mKeyguardRationAnimator.start();
            }
            mSwipeRatio = ratio;
            Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio , mSwipeRatio = " + mSwipeRatio);
        }
    }

    @Override
    public void updateAlphaByWindowParam(float alpha) {
        // Posting runs the callback on the worker thread, unlike the direct updateAlpha calls
        // elsewhere.
        mWorkerHandler.post(() -> updateAlpha(alpha));
    }

    @Override
    public void updateAlphaBySC(float input) {
        updateWPAlphaBySC(input);
    }

    @Override
    public void hideKeyguardWallpaper() {
        updateAlpha(0.0f);
        mSensorMediaPlayer.onVisibilityChanged(false);
    }

    @Override
    public void hideKeyguardWallpaper(boolean needAnim, int effectType) {
        if (!mWallpaperServiceController.isSameSensorWallpaper()) {
            if (needAnim) {
                mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
                mIAnimationWallpaperRenderer.startAnim(effectType);
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            } else {
                updateAlpha(0.0f);
                updateKeyguardWallpaperRatio(0.0f, 0);
            }
        } else {
            updateAlpha(0.0f);
        }
        // The player is set to invisible whichever branch ran.
        mSensorMediaPlayer.onVisibilityChanged(false);
    }

    @Override
    public void setAlphaCallback(AlphaCallback callback) {
        mAlphaCallback = callback;
    }

    @Override
    public boolean needShowKeyguardWhenCreate() {
        return mWallpaperServiceController.needShowSensorKeyguardWhenCreate();
    }

    public float getAlpha() {
        if (mAlphaCallback != null) {
            return mAlphaCallback.getAlpha();
        }
        return 0;
    }

    public void updateAlpha(float alpha) {
        // Every alpha change is logged, including calls made while no callback is set.
        Log.getFullLogger(mContext).info(TAG, "updateAlpha" + " keyguard wallpaper alpha = " + alpha);
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaByWindowParam(alpha);
        }
    }

    /**
     * Uses the callback's updateAlphaBySC path rather than updateAlphaByWindowParam.
     */
    public void updateWPAlphaBySC(float alpha) {
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaBySC(alpha);
        }
    }
}
