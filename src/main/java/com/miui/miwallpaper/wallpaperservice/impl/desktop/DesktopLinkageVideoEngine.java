/*
 * Adds a desktop unlock animation renderer to the linkage video engine and drives it from the
 * keyguard swipe ratio. Swipe updates reach the renderer either directly or through a decelerating
 * animator that starts from the last stored ratio. A hide with animation hands that stored ratio
 * to the renderer. The renderer's callback is posted to it on the worker handler after engine
 * creation and cleared before the base teardown. Turning the screen on with a shareable layer
 * resets the ratio to zero and cancels any renderer animation that is running.
 */
package com.miui.miwallpaper.wallpaperservice.impl.desktop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.DesktopUnlockIAnimationRenderer;
import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.impl.LinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import miuix.util.Log;

/**
 * desktop linkage video engine
 *
 */
public class DesktopLinkageVideoEngine extends LinkageVideoEngine {

    /**
     * Reused for every timed ratio change; its update listeners are replaced on each use.
     */
    protected final ValueAnimator mKeyguardRationAnimator = new ValueAnimator();
    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;

    /**
     * Last ratio applied. It is the start value for the next timed change and the ratio handed to
     * the renderer on an animated hide.
     */
    private float mSwipeRatio;
    /**
     * Only stored by setAnimationCallback. The renderer gets it when the task posted in
     * onEngineCreate runs.
     */
    protected UpdateAnimationCallback mUpdateAnimationCallback;

    public DesktopLinkageVideoEngine(Context context, int flag) {
        super(context, flag);
        mIAnimationWallpaperRenderer = new DesktopUnlockIAnimationRenderer(context);
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
        super.onEngineCreate(surfaceHolder);
        // The lambda reads the field only when it runs on the worker handler, so the callback
        // stored at that moment is the one delivered.
        mWorkerHandler.post(() -> mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationCallback));
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> callback) {
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);
        super.onEngineDestroyed(callback);
    }

    @Override
    public void hideKeyguardWallpaper(boolean wallpaperAnimation, int duration) {
        super.hideKeyguardWallpaper(wallpaperAnimation, duration);
        // With animation, the wallpaper surface is shown and the renderer runs from the stored
        // ratio over duration. Otherwise the ratio is set to 0 at once.
        if (wallpaperAnimation) {
            WallpaperUtils.showWallpaperSC(true, ((UniversalWallpaper.UniversalEngine) mEngine).getSurfaceControl());
            mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
            mIAnimationWallpaperRenderer.startAnim(duration);
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            return;
        }
        updateKeyguardWallpaperRatio(0, 0);
    }

    @Override
    public void onScreenTurningOn() {
        super.onScreenTurningOn();
        if (mWSController.canBeSameLayerExceptSerialEffect()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn is same wallpaper");
            mSwipeRatio = 0f;
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            }
            mIAnimationWallpaperRenderer.updateAnim(mSwipeRatio);
        }
    }

    @Override
    public void updateKeyguardWallpaperRatio(float swipeRatio, long duration) {
        super.updateKeyguardWallpaperRatio(swipeRatio, duration);
        // Does nothing when the layers cannot be shared, in super save mode, or while the renderer
        // runs its own animation. mSwipeRatio is then left unchanged as well.
        if (!mWSController.canBeSameLayerExceptSerialEffect() || mWSController.isSuperSaveModeOn() || mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }
        // A duration of 0 applies the ratio at once. Otherwise the animator goes from the previous
        // ratio to the new one, for example from 0.2 to 0.8 over 300 ms with deceleration, and
        // pushes each frame to the renderer.
        if (duration == 0) {
            mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
        } else {
            mKeyguardRationAnimator.setDuration(duration);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, swipeRatio);
            // Clearing listeners first keeps repeated calls from stacking update listeners on the
            // shared animator.
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener(animation -> mIAnimationWallpaperRenderer.updateAnim((Float) animation.getAnimatedValue()));
            mKeyguardRationAnimator.start();
        }
        // The target is stored even while the animator is still running, so the next call starts
        // from it and not from the current animated value.
        mSwipeRatio = swipeRatio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback updateAnimationCallback) {
        mUpdateAnimationCallback = updateAnimationCallback;
    }
}
