/*
 * Animates the unlock wallpaper with two main-thread animators: a blur ratio from 1 to 0 over 430
 * ms and a blend ratio from 1 to 0 over 400 ms. Each frame goes to the UpdateAnimationCallback
 * given to setAnimalCallback. startAnim uses the same-wallpaper setting to choose which animators
 * run. updateAnim and setRatioValue set values directly from the caller's thread, and the reset
 * methods snap values to 0. getIsDoingAnim reports only whether the blur animator is running.
 */
package com.miui.miwallpaper.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

public class DesktopUnlockIAnimationRenderer implements IAnimationWallpaperRenderer {

    private static final String TAG = "MiuiWallpaper-DesktopUnlockAnim";

    private static final float ANIMATION_BLUR_START = 1f;
    private static final float ANIMATION_BLUR_END = 0f;
    private static final float ANIMATION_BLEND_START = 1f;
    private static final float ANIMATION_BLEND_END = 0f;

    private static final int ANIMATION_BLEND_DURATION = 400;
    public static final int BLUR_ANIMATION_DURATION = 430;

    private final ValueAnimator mBlurRatioAnimator;
    private final ValueAnimator mBlendRatioAnimator;
    private UpdateAnimationCallback mBlurAnimCallback;
    /**
     * Volatile because the animator callbacks write these on the main thread, while setRatioValue
     * and updateAnim write them on whatever thread calls them.
     */
    private volatile boolean mIsBlurChanging;
    private volatile float mBlurRatioValue;
    private volatile float mBlendValue;

    public DesktopUnlockIAnimationRenderer(Context context) {
         mBlurRatioAnimator = new ValueAnimator();
         mBlurRatioAnimator.setDuration(BLUR_ANIMATION_DURATION);
         mBlurRatioAnimator.setInterpolator(new DecelerateInterpolator(1.f));
         mBlurRatioAnimator.setFloatValues(ANIMATION_BLUR_START, ANIMATION_BLUR_END);
         // The current value is stored before it is forwarded, so the reset and start checks
         // compare against the last value actually shown.
         mBlurRatioAnimator.addUpdateListener(animation -> {
             mBlurRatioValue = (float) animation.getAnimatedValue();
             updateBlurAnim(mBlurRatioValue);
         });
         mBlurRatioAnimator.addListener(new AnimatorListenerAdapter() {
             @Override
             public void onAnimationStart(Animator animation) {
                 mIsBlurChanging = true;
             }

             @Override
             public void onAnimationCancel(Animator animation) {
                 // ValueAnimator.cancel calls this synchronously. That includes the cancel inside
                 // startBlurAnim and cancelAnim, so the callback sees 0 before any restart.
                 Log.d(TAG, "onBlurAnimationCancel: " + mBlurRatioValue);
                 // 上次动画取消时，壁纸返回默认值
                 mIsBlurChanging = false;
                 // Going through updateAnim also sets the stored blend value to 0. A
                 // startBlendAnim that follows will therefore skip the blend run.
                 updateAnim(ANIMATION_BLEND_END);
             }

             @Override
             public void onAnimationEnd(Animator animation) {
                 mIsBlurChanging = false;
             }
         });

         mBlendRatioAnimator = new ValueAnimator();
         mBlendRatioAnimator.setDuration(ANIMATION_BLEND_DURATION);
         mBlendRatioAnimator.setInterpolator(new DecelerateInterpolator(1.f));
         mBlendRatioAnimator.setFloatValues(ANIMATION_BLEND_START, ANIMATION_BLEND_END);
         mBlendRatioAnimator.addUpdateListener(animation -> {
            mBlendValue = (float) animation.getAnimatedValue();
             updateBlendAnim(mBlendValue);
         });
    }

    @Override
    public void setAnimalCallback(UpdateAnimationCallback callback) {
        mBlurAnimCallback = callback;
    }

    @Override
    public void setWallpaperUpdate(boolean isUpdate) {
    }

    @Override
    public void finish() {
        cancelAnim();
    }

    @Override
    public void startAnim(int type) {
        int wallpaperType = SystemSettingUtils.getMiuiSameWallpaperValue();
        // A value of -1 is handled like the same-content case, running both animations. With
        // different content only blur runs and blend is snapped to 0. Any other value snaps both
        // to 0.
        switch (wallpaperType) {
            case -1:
            case SystemSettingUtils.MIUI_WALLPAPER_CONTENT_TYPE_SAME:
                startBlurAnim();
                startBlendAnim();
                break;
            case SystemSettingUtils.MIUI_WALLPAPER_CONTENT_TYPE_DIFFERENT:
                startBlurAnim();
                resetBlendAnimIfNeeded();
                break;
            default:
                resetAnimParams();
                break;
        }
    }

    @Override
    public void updateAnim(float ratioValue) {
        // Stores the value first, so a later reset or startBlendAnim sees what was last pushed.
        // For example, updateAnim(0.6) lets startBlendAnim run again.
        setRatioValue(ratioValue);
        updateBlurAnim(ratioValue);
        updateBlendAnim(ratioValue);
    }

    @Override
    public void cancelAnim() {
        // Cancelling the blur animator fires its cancel listener, which pushes 0 for both blur and
        // blend.
        ThreadUtils.runOnMainThread(() -> {
            if (mBlurRatioAnimator.isRunning()) mBlurRatioAnimator.cancel();
            if (mBlendRatioAnimator.isRunning()) mBlendRatioAnimator.cancel();
        });
    }

    @Override
    public void resetAnimParams() {
        resetBlurAnimIfNeeded();
        resetBlendAnimIfNeeded();
    }

    @Override
    public boolean getIsDoingAnim() {
        // The blend animator has no listener, so a running blend animation is not reported here.
        return mIsBlurChanging;
    }

    @Override
    public void setRatioValue(float value) {
        mBlurRatioValue = value;
        mBlendValue = value;
    }

    public void startBlurAnim() {
        ThreadUtils.runOnMainThread(() -> {
            if (mBlurRatioAnimator.isRunning()) mBlurRatioAnimator.cancel();
            // Set after the cancel, because the cancel listener has just stored 0 here.
            mBlurRatioValue = ANIMATION_BLUR_START;
            mBlurRatioAnimator.start();
        });
    }

    public void startBlendAnim() {
        ThreadUtils.runOnMainThread(() -> {
            if (mBlendRatioAnimator.isRunning()) mBlendRatioAnimator.cancel();
            // Starts only when the stored blend value is not already 0. A finished run, a reset or
            // a cancelled blur run all leave it at 0.
            if (mBlendValue != ANIMATION_BLEND_END) {
                mBlendValue = ANIMATION_BLEND_START;
                mBlendRatioAnimator.start();
            }
        });
    }

    public void resetBlurAnimIfNeeded() {
        ThreadUtils.runOnMainThread(() -> {
            if (mBlurRatioAnimator.isRunning()) mBlurRatioAnimator.cancel();
            // When the value is already 0 the callback is skipped, so repeated resets send no
            // duplicate updates.
            if (mBlurRatioValue != ANIMATION_BLUR_END) {
                mBlurRatioValue = ANIMATION_BLUR_END;
                updateBlurAnim(ANIMATION_BLUR_END);
            }
        });
    }

    public void resetBlendAnimIfNeeded() {
        ThreadUtils.runOnMainThread(() -> {
            if (mBlendRatioAnimator.isRunning()) mBlendRatioAnimator.cancel();
            if (mBlendValue != ANIMATION_BLEND_END) {
                mBlendValue = ANIMATION_BLEND_END;
                updateBlendAnim(ANIMATION_BLEND_END);
            }
        });
    }

    protected void updateBlurAnim(float value) {
        // The callback is read once into a local, so the null check and the call use the same
        // reference even if setAnimalCallback runs at the same time on another thread.
        UpdateAnimationCallback callback = mBlurAnimCallback;
        if (callback != null) {
            callback.onUpdateBlurAnim(value);
        }
    }

    protected void updateBlendAnim(float value) {
        UpdateAnimationCallback callback = mBlurAnimCallback;
        if (callback != null) {
            callback.onUpdateBlendAnim(value);
        }
    }
}
