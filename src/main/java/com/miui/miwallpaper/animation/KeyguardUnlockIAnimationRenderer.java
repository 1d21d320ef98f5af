/*
 * Drives the wallpaper's keyguard unlock transition with three ValueAnimators that push alpha,
 * blur ratio and blend ratio values to one UpdateAnimationCallback. startAnim picks which
 * animators run from an unlock type, and each start, like cancelAnim, is posted to the main thread
 * through ThreadUtils. The alpha animator closes the transition. When it ends or is cancelled, it
 * resets alpha from the keyguard lock state and reports the remote animation finished to
 * WallpaperServiceController. When it ends, it also pushes blur and blend back to their rest
 * values and can ask the callback to update the wallpaper.
 */
package com.miui.miwallpaper.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.ScenarioRecognitionUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

public class KeyguardUnlockIAnimationRenderer implements IAnimationWallpaperRenderer {

    private static final String TAG = "MiuiWallpaper" + "-KeyguardUnlockAnim";
    private static final float ANIMATION_ALPHA_START = 1f;
    private static final float ANIMATION_ALPHA_END = 0f;
    private static final float ANIMATION_BLEND_START = 1f;
    private static final float ANIMATION_BLEND_END = 0f;
    private static final float ANIMATION_BLUR_START = 0f;
    private static final float ANIMATION_BLUR_END = 1f;
    public static final int ANIMATION_DURATION = 350;
    private static final int BLEND_ANIMATION_DURATION = 350;
    private static final int BLUR_ANIMATION_DURATION = 350;
    private static final int ANIMATION_ALPHA_DURATION = 350;
    /**
     * Used instead of the 350 ms alpha duration when the animation rate setting reads 1 (see
     * updateAlphaAnimationDuration).
     */
    private static final int ANIMATION_ALPHA_DURATION_BALANCE = 280;

    /**
     * 普通解锁动画
     */
    private static final int UNLOCK_ANIM_BLEND_BLUR_ALPHA = 0;
    /**
     * 从Aod快速解锁(透明度动画)
     */
    public static final int UNLOCK_ANIM_ALPHA = 1;
    /**
     * Keyguard完成后解锁(透明度+模糊动画)
     */
    private static final int UNLOCK_ANIM_BLUR_ALPHA = 2;
    /**
     * 无灭屏时解锁
     */
    public static final int NO_SCREEN_ON_ANIM = 3;

    /**
     * 黑屏快速解锁
     */
    public static final int BLACK_FAST_UNLOCK = 4;

    // 全面屏手势上滑解锁
    public static final int FULL_SCREEN_AOD_UNLOCK = 5;

    /**
     * Last values pushed by each animator, volatile because setRatioValue may write them from
     * other threads while the animators update them on the main thread; mBlurRatioValue also
     * decides whether startBlurAnim runs at all.
     */
    private volatile float mAlphaValue;
    private volatile float mBlurRatioValue;
    private volatile float mBlendRatioValue;

    private final ValueAnimator mAlphaAnimator;
    private final ValueAnimator mBlurRatioAnimator;
    private final ValueAnimator mBlendRatioAnimator;

    /**
     * Reset to ANIMATION_DURATION on every startAnim and read when the alpha animator is started
     * on the main thread.
     */
    private volatile int mAlphaDuration = ANIMATION_DURATION;
    /**
     * True from the alpha animator's start until its end or cancel; it is what getIsDoingAnim
     * reports, so blur and blend running alone do not count.
     */
    private volatile boolean mIsAlphaChanging;
    /**
     * Set by setWallpaperUpdate and consumed once by the next alpha end; a cancel leaves it set.
     */
    private volatile boolean mOnWallpaperUpdate = false;
    private UpdateAnimationCallback mKeyguardAnimCallback;
    private final WallpaperServiceController mWSController;
    private ScenarioRecognitionUtil mScenarioRecognitionUtil;

    public KeyguardUnlockIAnimationRenderer(Context context) {
        mWSController = WallpaperServiceController.getInstance();
        mScenarioRecognitionUtil = ScenarioRecognitionUtil.getInstance();
        mAlphaAnimator = new ValueAnimator();
        mAlphaAnimator.setDuration(ANIMATION_DURATION);
        mAlphaAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        // Alpha fades from fully visible (1) to hidden (0).
        mAlphaAnimator.setFloatValues(ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
        mAlphaAnimator.addUpdateListener(animation -> {
            mAlphaValue = (float) animation.getAnimatedValue();
            updateAlphaAnim(mAlphaValue);
        });
        mAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAlphaChanging = false;
                // Blur and blend are forced to their rest values even if their animators did not
                // run for this unlock type, so the callback never keeps a partial blur after the
                // fade.
                updateBlurAnim(ANIMATION_BLUR_START);
                updateBlendAnim(ANIMATION_BLEND_END);
                if (mOnWallpaperUpdate) {
                    mOnWallpaperUpdate = false;
                    String type = WallpaperServiceController.getInstance().getLockServerType();
                    // Passes the current lock server type; the flag was cleared just above, so one
                    // request yields one update.
                    mKeyguardAnimCallback.onUpdateWallpaper(type, 2);
                }
                // End and cancel share this final step, so the alpha reset and the remote-finished
                // notification happen either way.
                onAnimationEndOrCancel();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAlphaChanging = true;
                mScenarioRecognitionUtil.notifyScenarioChanged(ScenarioRecognitionUtil.UNLOCK_SCENARIO);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Unlike the end path, a cancel does not reset blur or blend and does not consume
                // a pending wallpaper update.
                Log.d(TAG, "onAlphaAnimationCancel: " + mAlphaValue);
                mIsAlphaChanging = false;
                onAnimationEndOrCancel();
            }
        });

        mBlurRatioAnimator = new ValueAnimator();
        mBlurRatioAnimator.setDuration(BLUR_ANIMATION_DURATION);
        mBlurRatioAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        // Blur runs the opposite way from alpha and blend, from 0 up to 1.
        mBlurRatioAnimator.setFloatValues(ANIMATION_BLUR_START, ANIMATION_BLUR_END);
        mBlurRatioAnimator.addUpdateListener(animation -> {
            mBlurRatioValue = (float) animation.getAnimatedValue();
            updateBlurAnim(mBlurRatioValue);
        });

        mBlendRatioAnimator = new ValueAnimator();
        mBlendRatioAnimator.setDuration(BLEND_ANIMATION_DURATION);
        mBlendRatioAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        // These values are replaced in startBlendAnim, which starts from the stored blend ratio
        // instead of 1.
        mBlendRatioAnimator.setFloatValues(ANIMATION_BLEND_START, ANIMATION_BLEND_END);
        mBlendRatioAnimator.addUpdateListener(animation -> {
            mBlendRatioValue = (float) animation.getAnimatedValue();
            updateBlendAnim(mBlendRatioValue);
        });
    }

    @Override
    public void setAnimalCallback(UpdateAnimationCallback callback) {
        mKeyguardAnimCallback = callback;
    }

    @Override
    public void finish() {
        cancelAnim();
    }

    @Override
    public void startAnim(int type) {
        // Resetting first keeps a shortened duration from an earlier UNLOCK_ANIM_ALPHA start from
        // leaking into other types.
        mAlphaDuration = ANIMATION_DURATION;
        // UNLOCK_ANIM_ALPHA runs alpha only, UNLOCK_ANIM_BLUR_ALPHA runs blur and alpha, and the
        // three grouped types run all three; NO_SCREEN_ON_ANIM and unknown types start nothing.
        switch (type) {
            case UNLOCK_ANIM_ALPHA:
                updateAlphaAnimationDuration();
                startAlphaAnim();
                break;

            case UNLOCK_ANIM_BLUR_ALPHA:
                startBlurAnim();
                startAlphaAnim();
                break;

            case UNLOCK_ANIM_BLEND_BLUR_ALPHA:
            case BLACK_FAST_UNLOCK:
            case FULL_SCREEN_AOD_UNLOCK:
                startBlurAnim();
                startBlendAnim();
                startAlphaAnim();
                break;

            default:
                break;
        }
    }

    @Override
    public void setRatioValue(float ratioValue) {
        // Only stores the ratio without notifying the callback; a nonzero value stops the next
        // startBlurAnim and becomes the blend animation's starting point.
        mBlurRatioValue = ratioValue;
        mBlendRatioValue = ratioValue;

    }

    public void startAlphaAnim() {
        ThreadUtils.runOnMainThread(() -> {
            if (mAlphaAnimator.isRunning()) {
                // Cancelling fires the alpha listener, so the finish path runs for the interrupted
                // pass before this restart.
                mAlphaAnimator.cancel();
            }
            mAlphaAnimator.setDuration(mAlphaDuration);
            // Seeds the start value so logs read before the first frame see 1 rather than the
            // previous run's end value.
            mAlphaValue = 1.0f;
            mAlphaAnimator.start();
        });
    }

    public void startBlurAnim() {
        ThreadUtils.runOnMainThread(() -> {
            // A cancel leaves mBlurRatioValue at its last animated value, so a half-finished blur
            // keeps the check below from starting a new one.
            if (mBlurRatioAnimator.isRunning()) {
                mBlurRatioAnimator.cancel();
            }
            // Blur only starts when the ratio is still at its initial value
            if (mBlurRatioValue == ANIMATION_BLUR_START) {
                mBlurRatioValue = ANIMATION_BLUR_START;
                mBlurRatioAnimator.start();
            }
        });
    }

    public void startBlendAnim() {
        ThreadUtils.runOnMainThread(() -> {
            if (mBlendRatioAnimator.isRunning()) {
                mBlendRatioAnimator.cancel();
            }
            // Blend continues from wherever the stored ratio is, for example 0.4 after
            // setRatioValue(0.4f), running 0.4 to 0 over the full 350 ms.
            mBlendRatioAnimator.setFloatValues(mBlendRatioValue, ANIMATION_BLEND_END);
            mBlendRatioAnimator.start();
        });
    }

    @Override
    public void updateAnim(float ratio) {
        // Pushes one ratio to both callbacks directly, without touching the stored values or the
        // animators.
        updateBlurAnim(ratio);
        updateBlendAnim(ratio);
    }

    @Override
    public void cancelAnim() {
        ThreadUtils.runOnMainThread(() -> {
            if (mAlphaAnimator.isRunning()) {
                mAlphaAnimator.cancel();
            }
            if (mBlurRatioAnimator.isRunning()) {
                mBlurRatioAnimator.cancel();
            }
            if (mBlendRatioAnimator.isRunning()) {
                mBlendRatioAnimator.cancel();
            }
        });
    }

    @Override
    public boolean getIsDoingAnim() {
        return mIsAlphaChanging;
    }

    protected void updateAlphaAnim(float alpha) {
        // Reads the field once so the null check and the call use the same callback even if it is
        // replaced concurrently.
        UpdateAnimationCallback callback = mKeyguardAnimCallback;
        if (callback != null) {
            callback.onUpdateAlphaAnim(alpha);
        }
    }

    protected void updateBlurAnim(float ratio) {
        UpdateAnimationCallback callback = mKeyguardAnimCallback;
        if (callback != null) {
            callback.onUpdateBlurAnim(ratio);
        }
    }

    protected void updateBlendAnim(float ratio) {
        UpdateAnimationCallback callback = mKeyguardAnimCallback;
        if (callback != null) {
            callback.onUpdateBlendAnim(ratio);
        }
    }

    private void updateAlphaAnimationDuration() {
        // Rate 1 gives 280 ms. Rate 2 keeps the current value, which is 350 ms because startAnim
        // just reset it. Any other value gives 350 ms.
        int value = SystemSettingUtils.getAnimationRateValue();
        switch (value) {
            case 1:
                mAlphaDuration = ANIMATION_ALPHA_DURATION_BALANCE;
                break;
            case 2:
                break;
            default:
                mAlphaDuration = ANIMATION_ALPHA_DURATION;
                break;
        }
    }

    @Override
    public void setWallpaperUpdate(boolean wallpaperUpdate) {
        mOnWallpaperUpdate = wallpaperUpdate;
    }

    private void checkResetAlphaVisible() {
        boolean isKeyguardShowing = WallpaperServiceController.getInstance().isKeyguardLocked();
        Log.d(TAG, "checkResetAlphaVisible: " + isKeyguardShowing + ", " + mAlphaValue);
        // Alpha is forced to 1 if the keyguard is still locked and to 0 otherwise, so a cancelled
        // fade never leaves the wallpaper partly transparent.
        if (isKeyguardShowing) {
            updateAlphaAnim(ANIMATION_ALPHA_START);
        } else {
            updateAlphaAnim(ANIMATION_ALPHA_END);
        }
    }

    private void onAnimationEndOrCancel() {
        checkResetAlphaVisible();
        // Runs after the alpha reset, so the controller learns the animation is finished only once
        // the final alpha has been pushed.
        WallpaperServiceController.getInstance().onRemoteAnimationFinished();
    }

}
