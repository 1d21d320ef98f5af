/*
 * Drives the lock-screen video wallpaper's unlock effect and visibility on top of the inherited
 * linkage video engine. Swipe ratios from updateKeyguardWallpaperRatio go to
 * mIAnimationWallpaperRenderer, either at once or through a decelerating animator. The last ratio
 * is kept in mSwipeRatio, which becomes the start value for hideKeyguardWallpaper's unlock
 * animation and is reset when the screen turns off. Visibility is expressed as alpha pushed
 * through an AlphaCallback, which reads as 0 until setAlphaCallback supplies one. The renderer
 * receives the animation callback on the worker thread after creation and is finished before the
 * engine is destroyed.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.wallpaperservice.impl.LinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import miuix.util.Log;

public class KeyguardLinkageVideoEngine extends LinkageVideoEngine implements KeyguardEngineService {

    /**
     * One animator is reused for every timed ratio change; its update listeners are cleared before
     * a new one is added, so only one listener feeds the renderer.
     */
    private final ValueAnimator mKeyguardRationAnimator = new ValueAnimator();
    /**
     * Target of the most recent ratio update, not the value currently being animated.
     */
    private float mSwipeRatio;
    private AlphaCallback mAlphaCallback;
    protected UpdateAnimationCallback mUpdateAnimationCallback;
    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;

    public KeyguardLinkageVideoEngine(Context context, int which) {
        super(context, which);
        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(context);
    }

    @Override
    public void updateAlphaByWindowParam(float alpha) {
        updateAlpha(alpha);
    }

    public float getAlpha() {
        if (mAlphaCallback != null) {
            return mAlphaCallback.getAlpha();
        }
        // With no callback the alpha reads as 0, so the alpha check in onScreenTurningOn fails
        // until setAlphaCallback is called.
        return 0;
    }

    public void updateAlpha(float alpha) {
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaByWindowParam(alpha);
        }
    }

    @Override
    public boolean needShowKeyguardWhenCreate() {
        return mWSController.isKeyguardLocked() && !mWSController.canBeSameLayerExceptSerialEffect();
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long duration) {
        super.updateKeyguardWallpaperRatio(ratio, duration);

        // While the renderer runs its own animation, ratio updates are dropped and mSwipeRatio
        // stays unchanged, so swipe input cannot interfere with a running unlock animation.
        if (!mWSController.canBeSameLayerExceptSerialEffect() && !mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            if (duration == 0) {
                mIAnimationWallpaperRenderer.updateAnim(ratio);
            } else {
                mKeyguardRationAnimator.setDuration(duration);
                mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
                // For example, with mSwipeRatio 0.2, ratio 0.8 and duration 300, the renderer
                // receives values rising from 0.2 to 0.8 over 300 ms, slowing toward the end.
                mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
                mKeyguardRationAnimator.removeAllUpdateListeners();
                mKeyguardRationAnimator.addUpdateListener(
                        animation -> mIAnimationWallpaperRenderer.updateAnim((float) animation.getAnimatedValue()));
                mKeyguardRationAnimator.start();
            }
            // The target is stored right away, before any timed animation has finished.
            mSwipeRatio = ratio;
            Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio , mSwipeRatio = " + mSwipeRatio);
        }
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
        super.onEngineCreate(holder);
        // The task reads mUpdateAnimationCallback only when it runs on the worker thread, so
        // setAnimationCallback has to happen before then.
        mWorkerHandler.post(() -> mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationCallback));
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> finish) {
        // The renderer is stopped and loses its callback before the superclass tears the engine
        // down.
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);
        super.onEngineDestroyed(finish);
    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback callback) {
        mUpdateAnimationCallback = callback;
    }

    @Override
    public void showKeyguardWallpaper() {
        super.showKeyguardWallpaper();
        if (!mWSController.isSameVideoWallpaper() && !mWSController.isAodUsingSuperWallpaper()) {
            // A running animation is cancelled instead of forcing full alpha.
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
        }
    }

    @Override
    public void hideKeyguardWallpaper() {
        super.hideKeyguardWallpaper();
        updateAlpha(0.0f);
    }

    @Override
    public void hideKeyguardWallpaper(boolean needAnim, int effectType) {
        super.hideKeyguardWallpaper(needAnim, effectType);
        if (!mWSController.canBeSameLayerExceptSerialEffect()) {
            if (needAnim) {
                // The unlock animation starts from the last swipe ratio.
                mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
                mIAnimationWallpaperRenderer.startAnim(effectType);
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            } else {
                updateAlpha(0.0f);
                // Goes through the zero-duration branch, so it is skipped if the renderer is
                // animating.
                updateKeyguardWallpaperRatio(0.0f, 0);
            }
        } else {
            updateAlpha(0.0f);
        }
    }

    @Override
    public void onScreenTurningOn() {
        super.onScreenTurningOn();
        boolean keyguard = mWSController.isKeyguardLocked();
        // Full alpha is restored only if the wallpaper was at least partly visible, the device is
        // locked, layers are separate and super save mode is off.
        if (getAlpha() != 0.0f && keyguard && !mWSController.canBeSameLayerExceptSerialEffect()
                && !mWSController.isSuperSaveModeOn()) {
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
        }
    }

    @Override
    public void onScreenTurningOff() {
        super.onScreenTurningOff();
        // Reset so the next timed swipe animates from 0.
        mSwipeRatio = 0f;
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        }
    }

    @Override
    public void setAlphaCallback(AlphaCallback callback) {
        mAlphaCallback = callback;
    }
}
