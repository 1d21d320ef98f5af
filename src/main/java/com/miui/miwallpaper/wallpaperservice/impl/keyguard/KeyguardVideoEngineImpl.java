/*
 * Drives the lock-screen video wallpaper. The video is played with mPlayer, which may be a
 * FastPlayerImpl. Like a keyguard engine, it reacts to show and hide, screen on and off,
 * visibility and swipe-ratio events by setting alpha through an AlphaCallback, animating the
 * unlock renderer, and playing or pausing. An animated hide also schedules a release task on
 * mScheduledExecutorService 3000 ms later. The next screen-off cancels that task and, if the
 * player was already released, rebuilds and prepares it. A FastPlayerImpl's glass animation is
 * reset at screen-off and started at screen-on, and window-alpha updates run on the worker
 * handler.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.container.video.FastPlayerImpl;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.wallpaperservice.impl.VideoEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import java.util.concurrent.TimeUnit;

import miuix.util.Log;

public class KeyguardVideoEngineImpl extends VideoEngineImpl implements KeyguardEngineService {
    /**
     * Last ratio accepted by updateKeyguardWallpaperRatio; it starts the next ratio animation and
     * the hide animation, and is reset to 0 at screen-off.
     */
    private float mSwipeRatio;
    private AlphaCallback mAlphaCallback;

    /**
     * One animator reused for every animated ratio change; its listener is replaced on each use.
     */
    private ValueAnimator mKeyguardRationAnimator = new ValueAnimator();

    /**
     * Time the last release was scheduled; screen-off compares the elapsed time against
     * mReleaseTime.
     */
    private long mUnlockTime = System.currentTimeMillis();

    /**
     * Delay, in ms, before the scheduled release runs; the same value is the threshold for
     * rebuilding the player.
     */
    private long mReleaseTime = 3000;
    /**
     * Delayed pause posted after an animated hide; both paths that name its second flag pass true
     * there.
     */
    private final Runnable mPauseVideoTask = () -> pauseVideo(false, true);

    public KeyguardVideoEngineImpl(Context context) {
        super(context);
        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(context);
    }

    protected String getVideoPath() {
        return mWallpaperServiceController.getVideoPath(WallpaperManager.FLAG_LOCK, false);
    }

    @Override
    public void showKeyguardWallpaper() {
        // Cancels a pause still pending from an animated hide, so the video just shown is not
        // stopped.
        if (ThreadUtils.getMainHandler().hasCallbacks(mPauseVideoTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        }
        // With the same video shown, or AOD using a super wallpaper, nothing changes: no alpha
        // update and no playback.
        if (mWallpaperServiceController.isSameVideoWallpaper() || mWallpaperServiceController.isAodUsingSuperWallpaper()) {
            return;
        }
        // A running unlock animation is cancelled instead of setting alpha; otherwise the
        // wallpaper is made fully opaque.
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        } else {
            updateAlpha(1.0f);
        }

        Log.getFullLogger(mContext).info(TAG, "showKeyguardWallpaper updateAlpha, before playVideo");
        playVideo();
    }

    @Override
    public void showKeyguardWallpaper(boolean doAnim, int duration) {
        showKeyguardWallpaper();
    }

    @Override
    public void hideKeyguardWallpaper() {
        // Hides at once and pauses immediately with the second flag true, with no animation or
        // delay.
        updateAlpha(0.0f);
        pauseVideo(false, true);
    }

    @Override
    public void hideKeyguardWallpaper(boolean doAnim, int duration) {
        // True only for an animated hide, so the pause waits 350 ms for the animation.
        boolean needDelayForAnim = false;
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            if (doAnim) {
                // The animation continues from the last swipe ratio.
                mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
                mIAnimationWallpaperRenderer.startAnim(duration);
                needDelayForAnim = true;
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            } else {
                updateAlpha(0.0f);
                // Resets the renderer ratio and mSwipeRatio to 0, unless an animation is running.
                updateKeyguardWallpaperRatio(0.0f, 0);
            }
        } else {
            updateAlpha(0.0f);
        }
        // Playback mode pauses with both flags false; an animated hide defers the pause by 350 ms;
        // otherwise it pauses at once.
        if (inPlaybackMode()) {
            pauseVideo(false, false);
        } else if (needDelayForAnim) {
            ThreadUtils.postDelayOnMainThread(mPauseVideoTask, 350L);
        } else {

            pauseVideo(false, true);
        }
        // Every hide through this method may schedule a delayed player release.
        releaseFastPlayerImp();
    }

    @Override
    public void updateAlphaByWindowParam(float bgAlpha) {
        // Posted to the worker handler, so the alpha change and the rewind run later, in post
        // order, not on the caller's thread.
        mWorkerHandler.post(() -> {
            updateAlpha(bgAlpha);
            // When window alpha reaches 0 with fullscreen AOD on, the player is rewound to
            // position 0.
            if (bgAlpha == 0.0f && FullscreenAodUtil.isFullscreenAodOn()) {
                mPlayer.seekTo(0);
            }
        });
    }

    @Override
    public void updateAlphaBySC(float scAlpha) {
        updateWPAlphaBySC(scAlpha);
    }

    @Override
    public void onScreenTurningOn() {
        // Cancels a pending delayed pause before playback is decided.
        if (ThreadUtils.getMainHandler().hasCallbacks(mPauseVideoTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
        }
        boolean isKeyguardLocking = mWallpaperServiceController.isKeyguardLocked();
        // Opacity is restored only when not fully hidden, the keyguard is locked, the same video
        // is not shown and super save mode is off.
        if (getAlpha() != 0 && isKeyguardLocking &&
                !mWallpaperServiceController.isSameVideoWallpaper() && !mWallpaperServiceController.isSuperSaveModeOn()) {
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1.0f);
            }
        }
        // Alpha is read again after the step above; playback needs a locked keyguard and full
        // opacity, with no same-video check here.
        if (isKeyguardLocking && getAlpha() == 1.0f) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn before playVideo");
            if (inPlaybackMode()) {
                playToEnd();
            } else {
                playVideo();
            }
        }

        // The glass animation runs only on a FastPlayerImpl and when the controller asks for it.
        if (mPlayer instanceof FastPlayerImpl && mWallpaperServiceController.shouldDoGlassAnim()) {
            ((FastPlayerImpl) mPlayer).startGlassAnim();
        }
    }

    @Override
    public void onScreenTurningOff() {
        // Reset so the next swipe animation starts from 0.
        mSwipeRatio = 0;
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        }
        // In super save mode, or with AOD using a super wallpaper, a fully opaque wallpaper is
        // hidden.
        if (getAlpha() == 1.0f && (mWallpaperServiceController.isSuperSaveModeOn() || mWallpaperServiceController.isAodUsingSuperWallpaper())) {
            updateAlpha(0.0f);
        }
        // Runs before the glass reset so that the reset applies to the player that may have just
        // been rebuilt.
        createFastPlayerImpl();
        if (mPlayer instanceof FastPlayerImpl && mWallpaperServiceController.shouldDoGlassAnim()) {
            ((FastPlayerImpl) mPlayer).resetGlassAnim();
        }
        // Second pause flag true only when AOD mode is off.
        boolean needReleasePlayer = !SystemSettingUtils.isAodModeOn();
        // Same video: pause without the fullscreen-AOD flag. Playback mode: rewind to the first
        // frame. Otherwise: pause, with the first flag following fullscreen AOD.
        if (mWallpaperServiceController.isSameVideoWallpaper()) {
            pauseVideo(false, needReleasePlayer);
        } else if (inPlaybackMode()) {
            playToFirstFrame();
        } else {
            pauseVideo(FullscreenAodUtil.isFullscreenAodOn(), needReleasePlayer);
        }
    }

    @Override
    public void onWallpaperUpdate(String tag, int which) {
        // Reset first. A non-zero effect type releases the player and rebuilds it. Type 0 rebuilds
        // only when the current player is a FastPlayerImpl, and otherwise keeps the reset player.
        mPlayer.reset();

        int effectType = SystemSettingUtils.getWallpaperEffectType(which);
        int durationMS = MiuiWallpaperManagerService.getInstance().getShaderId(which);

        if (effectType != 0) {
            mPlayer.release();
            initVideoCategory(mContext, which, effectType, durationMS);
        } else if (mPlayer instanceof FastPlayerImpl) {
            initVideoCategory(mContext, which, effectType, durationMS);
        }

        // Source, surface size, prepare, surface holder and start run in this order, so the player
        // starts on the prepared new source.
        setDataSource();
        requestSurfaceSize(getSurfaceHolder());
        prepareVideo();

        mPlayer.updateSurfaceHolder(getSurfaceHolder());
        mPlayer.start();

        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate, type = " + tag + ", which = " + which + ", effectType = " + effectType + ", shaderId = " + durationMS);
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long duration) {
        // The call is ignored while the same video is shown or an unlock animation runs;
        // mSwipeRatio keeps its old value then.
        if (mWallpaperServiceController.isSameVideoWallpaper() || mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }
        // Duration 0 applies the ratio at once; otherwise it animates from the previous ratio with
        // deceleration, e.g. from 0.2 to 0.8 over the given duration.
        if (duration == 0) {
            mIAnimationWallpaperRenderer.updateAnim(ratio);
        } else {
            mKeyguardRationAnimator.setDuration(duration);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
            // Removes earlier listeners so only one forwards values to the renderer.
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener((animator) -> {
                mIAnimationWallpaperRenderer.updateAnim((float) animator.getAnimatedValue());
            });
            mKeyguardRationAnimator.start();
        }
        // The target is stored at once, so a later animated call starts from this target and not
        // from a mid-animation value.
        mSwipeRatio = ratio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio , mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Playback mode ignores visibility changes here.
        if (inPlaybackMode()) {
            return;
        }
        // Plays only if visible, fully opaque, locked and with the screen on; in all other cases
        // the player is paused.
        if (visible && getAlpha() == 1.0f && mWallpaperServiceController.isKeyguardLocked() && mWallpaperServiceController.isScreenOn()) {
            Log.getFullLogger(mContext).info(TAG, "onVisibilityChanged before playVideo");
            playVideo();
        } else {
            mPlayer.pause(0);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The pending delayed pause is removed after the parent's teardown.
        ThreadUtils.getMainHandler().removeCallbacks(mPauseVideoTask);
    }

    @Override
    protected boolean canPlay() {
        // Adds keyguard checks after the parent's; only the first failing check is logged.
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
        // Without a callback this returns 0, so every alpha == 1 check fails.
        return mAlphaCallback != null ? mAlphaCallback.getAlpha() : 0f;
    }

    public void updateAlpha(float alpha) {
        // Alpha updates are dropped while no callback is set.
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaByWindowParam(alpha);
        }
    }

    public void updateWPAlphaBySC(float alpha) {
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaBySC(alpha);
        }
    }

    private void releaseFastPlayerImp() {
        // Skipped when the lock wallpaper has no effect or a release is already pending, so at
        // most one release is scheduled at a time.
        if (EffectUtils.isNoneEffect(getWallpaperFlag()) || mIsTaskRunning) {
            return;
        }
        mUnlockTime = System.currentTimeMillis();
        // Example: scheduled at time t, mRunnable runs at t + 3000 ms unless screen-off cancels it
        // first.
        mFuture = mScheduledExecutorService.schedule(mRunnable, mReleaseTime, TimeUnit.MILLISECONDS);
        mIsTaskRunning = true;
    }

    private void createFastPlayerImpl() {
        int wallpaperFlag = getWallpaperFlag();
        // Elapsed time since the release was scheduled, e.g. 5000 ms when the screen goes off 5 s
        // after an unlock.
        long screenOffTime = System.currentTimeMillis() - mUnlockTime;
        // No pending release means nothing to rebuild or cancel, and mFuture is left untouched.
        if (!mIsTaskRunning) {
            return;
        }
        mIsTaskRunning = false;
        // Rebuilds only after more than 3000 ms and only if the player was really released. At
        // 1000 ms the task is simply cancelled before it fires.
        if (screenOffTime > mReleaseTime && mPlayer.isPlayerReleased()) {
            initVideoCategory(mContext, wallpaperFlag, SystemSettingUtils.getWallpaperEffectType(wallpaperFlag), MiuiWallpaperManagerService.getInstance().getShaderId(wallpaperFlag));
            setDataSource();
            prepareVideo();
            mPlayer.updateSurfaceHolder(getSurfaceHolder());
        }
        // Cancels the release even after it ran; passing true may interrupt a task still running.
        mFuture.cancel(true);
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
