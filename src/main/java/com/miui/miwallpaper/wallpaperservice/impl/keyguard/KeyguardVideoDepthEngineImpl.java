/*
 * Drives the lock-screen depth video wallpaper. Keyguard show and hide, screen on and off,
 * visibility and swipe-ratio events set the wallpaper alpha through an AlphaCallback, drive the
 * unlock animation renderer, and play or pause the video through the inherited mVideoDepthManager.
 * Three pieces of state connect these paths. mSwipeRatio is where the next ratio animation starts.
 * The alpha read back from the callback gates playback. A delayed pause posted on the main handler
 * is cancelled by show, screen-on, frame updates and destroy. setAlphaCallback must be called
 * first: until then getAlpha returns 0, so no alpha == 1 check passes and the video never plays
 * from these paths.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.wallpaperservice.impl.VideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import miuix.util.Log;

public class KeyguardVideoDepthEngineImpl extends VideoDepthEngineImpl implements KeyguardEngineService {
    /**
     * Last ratio accepted by updateKeyguardWallpaperRatio; it is the start value of the next
     * animated ratio change and of the hide animation, and is reset to 0 when the screen turns
     * off.
     */
    private float mSwipeRatio;
    private AlphaCallback mAlphaCallback;

    /**
     * One animator reused for every animated ratio change; its update listener is replaced on each
     * use.
     */
    private ValueAnimator mKeyguardRationAnimator = new ValueAnimator();

    /**
     * Pause run after an animated hide; its second argument is true unless fullscreen AOD is on.
     */
    private final Runnable mPauseVideoTask = () -> pauseVideo(false, !FullscreenAodUtil.isFullscreenAodOn());

    public KeyguardVideoDepthEngineImpl(Context context) {
        super(context);
        Log.d("VideoDepth", "KeyguardVideoDepthEngineImpl init");
        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(context);
    }

    protected String getVideoPath() {
        return mWallpaperServiceController.getVideoPath(WallpaperManager.FLAG_LOCK, false);
    }

    @Override
    public void showKeyguardWallpaper() {
        // Drops a pause still pending from an animated hide, so a quick hide-then-show does not
        // stop the video that is being shown again.
        if (ThreadUtils.getMainHandler().hasCallbacks(mPauseVideoTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        }
        if (!mWallpaperServiceController.isSameVideoWallpaper() && !mWallpaperServiceController.isAodUsingSuperWallpaper()) {
            // While the unlock animation runs it is cancelled rather than forcing alpha; otherwise
            // the wallpaper is made fully opaque.
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
            // In playback mode the video is not started from here.
            if (!inPlaybackMode()) {
                Log.getFullLogger(mContext).info(TAG, "showKeyguardWallpaper updateAlpha, before playVideo");
                playVideo();
            }
        }
    }

    @Override
    public void showKeyguardWallpaper(boolean doAnim, int duration) {
        showKeyguardWallpaper();
    }

    @Override
    public void hideKeyguardWallpaper(boolean doAnim, int duration) {
        // Set only when the hide is animated, so the pause below can wait for the animation.
        boolean needDelayForAnim = false;
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            if (doAnim) {
                // The animation starts from the last swipe ratio, so a drag that reached 0.4
                // continues from 0.4 rather than from 0.
                mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
                mIAnimationWallpaperRenderer.startAnim(duration);
                needDelayForAnim = true;
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            } else {
                updateAlpha(0.0f);
                // A duration of 0 applies ratio 0 at once and also resets mSwipeRatio, unless the
                // same video is shown or an animation is running.
                updateKeyguardWallpaperRatio(0.0f, 0);
            }
        } else {
            updateAlpha(0.0f);
        }
        // Playback mode pauses with both flags false; an animated hide pauses 350 ms later so the
        // video keeps playing under the animation; otherwise it pauses at once with the second
        // flag true.
        if (inPlaybackMode()) {
            pauseVideo(false, false);
        } else if (needDelayForAnim) {
            ThreadUtils.postDelayOnMainThread(mPauseVideoTask, 350L);
        } else {
            pauseVideo(false, true);
        }
        hideKeyguardWallpaper();
    }

    @Override
    public void updateAlphaByWindowParam(float bgAlpha) {
        updateAlpha(bgAlpha);
        // When the window alpha reaches 0 with fullscreen AOD on, the video is rewound to its
        // start.
        if (bgAlpha == 0.0f && FullscreenAodUtil.isFullscreenAodOn()) {
            mVideoDepthManager.seekTo(0);
        }
    }

    @Override
    public void updateAlphaBySC(float scAlpha) {
        updateWPAlphaBySC(scAlpha);
    }

    @Override
    public void onScreenTurningOn() {
        super.onScreenTurningOn();
        // Cancels a pending delayed pause before deciding whether to play.
        if (ThreadUtils.getMainHandler().hasCallbacks(mPauseVideoTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        }
        boolean isKeyguardLocking = mWallpaperServiceController.isKeyguardLocked();
        // Opacity is restored only if the wallpaper is not already fully hidden, the keyguard is
        // locked, the same video is not shown and super save mode is off.
        if (getAlpha() != 0 && isKeyguardLocking &&
                !mWallpaperServiceController.isSameVideoWallpaper() && !mWallpaperServiceController.isSuperSaveModeOn()) {
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
        }
        // Alpha is read again after the step above, so a wallpaper at 0.5 that was just set to 1
        // plays, while one at 0 stays hidden and does not play.
        if (isKeyguardLocking && getAlpha() == 1.0f && !mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn before playVideo");
            if (inPlaybackMode()) {
                playToEnd();
            } else {
                playVideo();
            }
        }
    }

    @Override
    public void onScreenTurningOff() {
        super.onScreenTurningOff();

        // Resets the swipe ratio so the next swipe animation starts from 0.
        mSwipeRatio = 0;
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        }
        // With super save mode on, or AOD using a super wallpaper, a fully opaque wallpaper is
        // hidden when the screen goes off.
        if (getAlpha() == 1.0f && (mWallpaperServiceController.isSuperSaveModeOn() || mWallpaperServiceController.isAodUsingSuperWallpaper())) {
            updateAlpha(0.0f);
        }

        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            if (inPlaybackMode()) {
                playToFirstFrame();
            } else {
                // Second flag true only when AOD mode is off; the first flag follows fullscreen
                // AOD.
                boolean needReleasePlayer = !SystemSettingUtils.isAodModeOn();
                pauseVideo(FullscreenAodUtil.isFullscreenAodOn(), needReleasePlayer);
            }
        }

    }

    @Override
    public void onWallpaperUpdate(String tag, int which) {
        // The effect type and shader id are only logged here.
        int effectType = SystemSettingUtils.getWallpaperEffectType(which);
        int durationMS = MiuiWallpaperManagerService.getInstance().getShaderId(which);

        // Source, surface and start are applied in this order, so the manager starts on the new
        // data with the current surface.
        setDataSource();
        mVideoDepthManager.updateSurfaceHolder(getSurfaceHolder());
        mVideoDepthManager.start();
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate, type = " + tag + ", which = " + which + ", effectType = " + effectType + ", shaderId = " + durationMS);
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long duration) {
        // The call is ignored while the same video is shown or an unlock animation runs, and
        // mSwipeRatio then keeps its old value.
        if (mWallpaperServiceController.isSameVideoWallpaper() || mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }
        // Duration 0 applies the ratio at once; otherwise it animates from the previous ratio with
        // deceleration, e.g. 0.2 to 0.8 over the given duration.
        if (duration == 0) {
            mIAnimationWallpaperRenderer.updateAnim(ratio);
        } else {
            mKeyguardRationAnimator.setDuration(duration);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
            // Clears earlier listeners so only one forwards values to the renderer.
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener((animator) -> {
                mIAnimationWallpaperRenderer.updateAnim((float) animator.getAnimatedValue());
            });
            mKeyguardRationAnimator.start();
        }
        // Stores the target right away, even while animating, so the next animated call starts
        // from this target and not from an intermediate value.
        mSwipeRatio = ratio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio , mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        Log.d("VideoDepth", "onVisibilityChanged before playVideo visible = "+visible+ ", alpha = "+getAlpha()+", mAlphaCallback = "+mAlphaCallback);
        // In playback mode visibility changes neither play nor pause here.
        if (inPlaybackMode()) {
            return;
        }
        // Plays only when visible, fully opaque, locked and with the screen on; in every other
        // case the video is paused.
        if (visible && getAlpha() == 1.0f && mWallpaperServiceController.isKeyguardLocked() && mWallpaperServiceController.isScreenOn()) {
            Log.getFullLogger(mContext).info(TAG, "onVisibilityChanged before playVideo");
            playVideo();
        } else {
            mVideoDepthManager.pause(0);
        }
    }


    @Override
    protected boolean canPlay() {
        // Adds keyguard checks after the parent's; the first failing check is the only one logged.
        if (!super.canPlay()) {
            return false;
        }
        if (!mWallpaperServiceController.isKeyguardLocked()) {
            Log.getFullLogger(mContext).info(TAG, "!isKeyguardLocked");
            return false;
        }
        if (mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "isSameVideoWallpaper");
            return false;
        }
        if (!mVisible) {
            Log.getFullLogger(mContext).info(TAG, "!mVisible");
            return false;
        }
        return true;
    }

    @Override
    public void setAlphaCallback(AlphaCallback alphaCallback) {
        mAlphaCallback = alphaCallback;
    }

    @Override
    public boolean needShowKeyguardWhenCreate() {
        return mWallpaperServiceController.needShowVideoKeyguardWhenCreate();
    }

    protected boolean needLoopVideo() {
        return mWallpaperServiceController.getLoop(WallpaperManager.FLAG_LOCK);
    }

    public float getAlpha() {
        // Returns 0 without a callback, which makes every alpha == 1 check in this class fail.
        return mAlphaCallback != null ? mAlphaCallback.getAlpha() : 0f;
    }

    public void updateAlpha(float alpha) {
        // Without a callback, alpha updates are dropped.
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaByWindowParam(alpha);
        }
    }

    public void updateWPAlphaBySC(float alpha) {
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaBySC(alpha);
        }
    }

    @Override
    public void onDestroy() {
        // Removed before teardown so the delayed pause cannot run on a destroyed engine.
        ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        super.onDestroy();
    }

    @Override
    public void updateVideoWallpaperFrame(int frame) {
        // A new frame request cancels a pending delayed pause.
        if (ThreadUtils.getMainHandler().hasCallbacks(mPauseVideoTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        }
        super.updateVideoWallpaperFrame(frame);
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_LOCK;
    }
}
