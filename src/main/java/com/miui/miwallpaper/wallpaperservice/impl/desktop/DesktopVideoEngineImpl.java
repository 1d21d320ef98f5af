/*
 * Drives the home-screen (system-flag) video wallpaper. It chooses the system video path and loop
 * setting, and decides when the player starts, pauses, or jumps to its end or first frame as the
 * keyguard shows or hides, the screen turns on or off, and visibility changes. Most branches
 * depend on whether the lock and home screens show the same video. When they do, the keyguard
 * swipe ratio is passed to the unlock animation renderer, either directly or through the inherited
 * ratio animator. playVideo goes through canPlay, which records in mIsNeedPlay that a start was
 * refused only because the wallpaper was hidden, so onVisibilityChanged can retry it.
 */
package com.miui.miwallpaper.wallpaperservice.impl.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.animation.DesktopUnlockIAnimationRenderer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.impl.VideoEngineImpl;

import miuix.util.Log;

public class DesktopVideoEngineImpl extends VideoEngineImpl {
    /**
     * Set when a start is refused because the wallpaper is hidden, or when the screen turns off
     * after playback completed. Cleared whenever canPlay succeeds. It starts true, so needPlay
     * returns true before any playback has happened.
     */
    private boolean mIsNeedPlay = true;
    /**
     * Last ratio given to updateKeyguardWallpaperRatio. It is the start value of the next animated
     * ratio update and of the unlock animation, and it is reset to 0 when the screen turns on with
     * the same video.
     */
    private float mSwipeRatio;

    public DesktopVideoEngineImpl(Context context) {
        super(context);
        mIAnimationWallpaperRenderer = new DesktopUnlockIAnimationRenderer(context);
    }

    @Override
    protected String getVideoPath() {
        return mWallpaperServiceController.getVideoPath(WallpaperManager.FLAG_SYSTEM, false);
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_SYSTEM;
    }

    @Override
    public void showKeyguardWallpaper() {
        // When the lock screen shows a different wallpaper, the home video is paused while the
        // keyguard is up. With the same video, playback keeps running.
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            pauseVideo(false, true);
        }
    }

    @Override
    public void showWallpaperUnlockAnim() {
        Log.getFullLogger(mContext).info(TAG, "no need showWallpaperUnlockAnim, hide keyguard wallpaper");
        WallpaperServiceController.getInstance().hideKeyguardWallpaper();
    }

    @Override
    public void hideKeyguardWallpaper() {
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper playVideo");
            playVideo();
        } else if (inPlaybackMode()) {
            playToEnd();
        } else if (!mPlayer.isPlaying() && !mPlayer.isPlayCompletion()) {
            playVideo();
        }
    }

    @Override
    public void hideKeyguardWallpaper(boolean doAnim, int animDirection) {
        // With animation, the wallpaper surface is shown and the unlock renderer starts from the
        // last swipe ratio. Without it, the ratio drops to 0 at once (time 0 means no animator).
        // Either way, playback is then settled by hideKeyguardWallpaper().
        if (doAnim) {
            WallpaperUtils.showWallpaperSC(true, ((UniversalWallpaper.UniversalEngine) mEngine).getSurfaceControl());
            mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
            mIAnimationWallpaperRenderer.startAnim(animDirection);
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
        } else {
            updateKeyguardWallpaperRatio(0, 0);
        }
        hideKeyguardWallpaper();
    }

    @Override
    public void onScreenTurningOn() {
        if (mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn playVideo is sameVideo");
            if (inPlaybackMode()) {
                playToEnd();
            } else {
                playVideo();
            }
            // Drops swipe progress and cancels any running unlock animation, because the screen is
            // coming on with the same video behind the keyguard.
            mSwipeRatio = 0f;
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            }
        } else if (!mWallpaperServiceController.isKeyguardLocked()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn playVideo is keyguard locked");
            playVideo();
        }
    }

    @Override
    public void onScreenTurningOff() {
        if (mWallpaperServiceController.isSameVideoWallpaper()) {
            if (inPlaybackMode()) {
                playToFirstFrame();
            } else {
                boolean isAODOn = SystemSettingUtils.isAodModeOn();
                pauseVideo(FullscreenAodUtil.isFullscreenAodOn(), !isAODOn);
            }
            // A completed video is flagged so that needPlay allows onVisibilityChanged to start it
            // again later.
            if (mPlayer.isPlayCompletion()) {
                mIsNeedPlay = true;
            }
        }
    }

    @Override
    public final void onWallpaperUpdate(String type, int which) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate, type = " + type + ", which = " + which);
        // Without a surface holder there is nothing to render into, so the reload is skipped.
        // Otherwise the category, data source, surface size and holder are refreshed before the
        // player is prepared again.
        if (getSurfaceHolder() == null) return;
        initVideoCategory();
        setDataSource();
        requestSurfaceSize(getSurfaceHolder());
        mPlayer.updateSurfaceHolder(getSurfaceHolder());
        prepareVideo();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        mPlayer.onWallpaperVisibilityChanged(visible);
        if (inPlaybackMode()) {
            visibleChangeInPlaybackMode(visible);
            return;
        }
        if (visible) {
            // Plays if playback has not completed, if an earlier start was deferred, or while the
            // keyguard is locked. A completed video with no pending start stays on its last frame.
            if (needPlay() || mWallpaperServiceController.isKeyguardLocked()) {
                playVideo();
            } else {
                Log.getFullLogger(mContext).debug(TAG, "onVisibilityChanged: don't play");
            }
        } else {
            mPlayer.pause(0);
        }
    }

    private void visibleChangeInPlaybackMode(boolean isVisible) {
        // In playback mode, becoming visible plays to the end only when unlocked; becoming hidden
        // always pauses.
        if (isVisible && !mWallpaperServiceController.isKeyguardLocked()) {
            playToEnd();
        }
        if (!isVisible) {
            mPlayer.pause(0);
        }
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long time) {
        // Ratio updates apply only when both screens share the video, super save mode is off, and
        // no unlock animation is running.
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            return;
        }
        if (mWallpaperServiceController.isSuperSaveModeOn()) {
            return;
        }
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }

        // A nonzero time animates from the previous ratio with deceleration. Listeners are cleared
        // first so repeated calls do not stack. Example: mSwipeRatio 0.2, ratio 0.8 and time 300
        // feed the renderer values from 0.2 to 0.8 over 300 ms.
        if (time != 0) {
            mKeyguardRationAnimator.setDuration(time);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener(animation -> mIAnimationWallpaperRenderer.updateAnim((float) animation.getAnimatedValue()));
            mKeyguardRationAnimator.start();
        } else {
            mIAnimationWallpaperRenderer.updateAnim(ratio);
        }
        // The stored ratio jumps to the target at once, even while the animator is still running
        // toward it.
        mSwipeRatio = ratio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void showKeyguardWallpaper(boolean cancel, int animDirection) {
        // With the same video, a show that is not cancelled and uses direction 3 starts playback
        // before the usual keyguard handling.
        if (mWallpaperServiceController.isSameVideoWallpaper() && !cancel && animDirection == 3) {
            playVideo();
        }
        showKeyguardWallpaper();
    }

    @Override
    protected boolean canPlay() {
        if (!super.canPlay()) {
            return false;
        }
        // While locked, only a video shared with the lock screen may play; a home-only video waits
        // for unlock.
        if (mWallpaperServiceController.isKeyguardLocked() && !mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: isKeyguardLocked && !isSameVideoWallpaper");
            return false;
        }
        // A hidden wallpaper cannot play now, so the request is remembered and retried when it
        // becomes visible.
        if (!mVisible) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: !mVisible");
            mIsNeedPlay = true;
            return false;
        }
        mIsNeedPlay = false;
        return true;
    }

    @Override
    protected boolean needLoopVideo() {
        return mWallpaperServiceController.getLoop(WallpaperManager.FLAG_SYSTEM);
    }

    private boolean needPlay() {
        return !mPlayer.isPlayCompletion() || mIsNeedPlay;
    }

    @Override
    protected void playVideo() {
        if (canPlay()) {
            mPlayer.start();
            mIsNeedPlay = false;
        }
    }

    @Override
    protected boolean inPlaybackMode() {
        // Playback mode never applies unless the lock screen shows the same video.
        if (!mWallpaperServiceController.isSameVideoWallpaper()) {
            return false;
        }
        return super.inPlaybackMode();
    }

}
