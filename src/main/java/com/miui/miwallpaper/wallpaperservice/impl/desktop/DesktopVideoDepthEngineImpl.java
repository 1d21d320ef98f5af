/*
 * Plays the system wallpaper's depth video on the desktop and keeps it in step with keyguard,
 * visibility and screen-power events. There are two regimes. In playback mode the video is driven
 * to its end or its first frame. In normal mode it plays, loops according to the system setting,
 * or pauses. mIsNeedPlay records a play that could not run: canPlay sets it when the engine is
 * invisible, and screen-off sets it when a finished video is paused, and needPlay checks it on the
 * next visible event. The swipe ratio is kept in mSwipeRatio and reaches the desktop unlock
 * renderer directly or through the inherited animator. A wallpaper update reloads the data source
 * and resizes the surface to the screen.
 */
package com.miui.miwallpaper.wallpaperservice.impl.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.animation.DesktopUnlockIAnimationRenderer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.impl.VideoDepthEngineImpl;

import miuix.util.Log;

/**
 * desktop video impl，handle show/hide/scroll show keyguard wallpaper
 *
 */
public class DesktopVideoDepthEngineImpl extends VideoDepthEngineImpl {
    /**
     * Starts true so the first visible event plays. It is cleared once canPlay allows playback or
     * visibility starts it.
     */
    private boolean mIsNeedPlay = true;
    /**
     * Last ratio applied, used as the animator's start value and as the renderer's ratio for an
     * animated hide.
     */
    private float mSwipeRatio;

    public DesktopVideoDepthEngineImpl(Context context) {
        super(context);
        Log.d("VideoDepth", "DesktopVideoDepthEngineImpl init");
        mIAnimationWallpaperRenderer = new DesktopUnlockIAnimationRenderer(context);
    }

    @Override
    protected String getVideoPath() {
        return mWallpaperServiceController.getVideoPath(WallpaperManager.FLAG_SYSTEM, false);
    }

    @Override
    public void showKeyguardWallpaper() {
        // Pauses only when the keyguard shows a different video; a shared video keeps its state.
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
        super.hideKeyguardWallpaper();
        // Playback mode jumps to the end. Otherwise a different keyguard video means this one was
        // paused on show, so it plays again. With a shared video it plays only if it is neither
        // playing nor finished, so a completed run is not restarted.
        if (inPlaybackMode()) {
            playToEnd();
        } else {
            if (!mWallpaperServiceController.isSameVideoWallpaper()) {
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper playVideo");
                playVideo();
            } else {
                if (!mVideoDepthManager.isPlaying() && !mVideoDepthManager.isPlayCompletion()) {
                    playVideo();
                }
            }
        }
    }

    @Override
    public void hideKeyguardWallpaper(boolean wallpaperAnimation, int duration) {
        // An animated hide starts the renderer from the stored ratio; otherwise the ratio drops to
        // 0 at once. Both paths then resume the video through the no-argument hide.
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
        super.onScreenTurningOn();
        // With a shared video the video plays, or jumps to its end in playback mode, and the ratio
        // resets to 0. With a different video it plays only when the keyguard is not locked.
        if (mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn playVideo is sameVideo");
            if (inPlaybackMode()) {
                playToEnd();
            } else {
                playVideo();
            }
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
        super.onScreenTurningOff();
        boolean isSameWallpaper = mWallpaperServiceController.isSameVideoWallpaper();
        // Playback mode rewinds a shared video to its first frame or pauses a different one. In
        // normal mode only a shared video is paused, with the first argument from fullscreen AOD
        // and the second true only when AOD is off.
        if (inPlaybackMode()) {
            screenOffInPlaybackMode(isSameWallpaper);
        } else {
            if (isSameWallpaper) {
                boolean isAlwaysShowTime = SystemSettingUtils.isAodModeOn();
                pauseVideo(FullscreenAodUtil.isFullscreenAodOn(), !isAlwaysShowTime);
                // A finished video is flagged so that needPlay replays it on the next visible
                // event.
                if (mVideoDepthManager.isPlayCompletion()) mIsNeedPlay = true;
            }
        }
    }

    private void screenOffInPlaybackMode(boolean isSameWallpaper) {
        if (isSameWallpaper) {
            playToFirstFrame();
        } else {
            // When the fast player is null it is rebuilt before pausing.
            if (mVideoDepthManager.getFastPlayer() == null) {
                reInitPlayer();
            }
            pauseVideo(false, true);
        }
    }

    @Override
    public final void onWallpaperUpdate(String type, int which) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate, type = " + type + ", which = " + which);
        SurfaceHolder surfaceHolder = getSurfaceHolder();
        // Without a surface nothing is reloaded or resized.
        if (surfaceHolder == null) return;
        // The frame is read before the data source is reset, so the comparison below uses the size
        // the surface had before the update.
        Rect currentRect = surfaceHolder.getSurfaceFrame();
        Rect newRect = ScreenUtils.getScreenRect(MiWallpaperApplication.getInstance());
        int nWidth = newRect.width();
        int nHeight = newRect.height();
        setDataSource();
        mVideoDepthManager.updateSurfaceHolder(getSurfaceHolder());
        // Playback mode shows the last frame with the screen on and the first frame with it off;
        // normal mode restarts playback.
        if (inPlaybackMode()) {
            if (mWallpaperServiceController.isScreenOn()) {
                mVideoDepthManager.seekToEnd();
            } else {
                mVideoDepthManager.seekTo(0L);
            }
        } else {
            mVideoDepthManager.start();
        }
        // Resizes only on a mismatch: a 1080x2400 surface on a 1220x2712 screen gets
        // setFixedSize(1220, 2712), while equal sizes leave the surface alone.
        if (nWidth != currentRect.width() || nHeight != currentRect.height()) {
            Log.getFullLogger(mContext).info(TAG, "update wallpaper image rect width = " + nWidth + ", height = " + nHeight);
            surfaceHolder.setFixedSize(nWidth, nHeight);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        mVideoDepthManager.onWallpaperVisibilityChanged(visible);
        if (inPlaybackMode()) {
            visibleChangeInPlaybackMode(visible);
        } else {
            if (visible) {
                // Plays when needPlay holds or the keyguard is locked. A finished video, or memory
                // save mode, blocks play unless mIsNeedPlay is set.
                if (needPlay() || mWallpaperServiceController.isKeyguardLocked()) {
                    playVideo();
                    mIsNeedPlay = false;
                } else {
                    LogXKt.i(TAG, "onVisibilityChanged: don't play");
                }
            } else {
                mVideoDepthManager.pause(0);
            }
        }
    }

    private void visibleChangeInPlaybackMode(boolean visible) {
        // Becoming visible with the keyguard unlocked jumps to the end; becoming invisible pauses.
        // A visible event under a locked keyguard does nothing.
        if (visible && !mWallpaperServiceController.isKeyguardLocked()) playToEnd();
        if (!visible) mVideoDepthManager.pause(0);
    }

    @Override
    public void updateKeyguardWallpaperRatio(float swipeRatio, long duration) {
        // Ignored unless the video is shared and super save mode is off, and while the renderer
        // animates; an ignored call keeps mSwipeRatio.
        if (!mWallpaperServiceController.isSameVideoWallpaper() || mWallpaperServiceController.isSuperSaveModeOn() || mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }
        // A duration of 0 sets the ratio directly. Otherwise the animator goes from the previous
        // ratio to the new one, for example 0.3 to 1 over 250 ms, and listeners are cleared first
        // so they do not stack.
        if (duration == 0) {
            mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
        } else {
            mKeyguardRationAnimator.setDuration(duration);
            mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
            mKeyguardRationAnimator.setFloatValues(mSwipeRatio, swipeRatio);
            mKeyguardRationAnimator.removeAllUpdateListeners();
            mKeyguardRationAnimator.addUpdateListener(animation -> mIAnimationWallpaperRenderer.updateAnim((Float) animation.getAnimatedValue()));
            mKeyguardRationAnimator.start();
        }
        // Stored as the target even while the animation runs, so the next change starts from it.
        mSwipeRatio = swipeRatio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void showKeyguardWallpaper(boolean needAnim, int animMode) {
        // For mode 3 without animation and a shared video, playback starts first. The no-argument
        // overload then leaves it running because the video is the same.
        if (mWallpaperServiceController.isSameVideoWallpaper() && !needAnim && animMode == 3) {
            playVideo();
        }
        showKeyguardWallpaper();
    }

    @Override
    protected boolean canPlay() {
        if (!super.canPlay()) {
            return false;
        }
        // A locked keyguard with a different video blocks play without recording a request.
        // Invisibility also blocks it, but sets mIsNeedPlay so that the next visible event
        // retries.
        if (mWallpaperServiceController.isKeyguardLocked() && !mWallpaperServiceController.isSameVideoWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: isKeyguardLocked && !isSameVideoWallpaper");
            return false;
        }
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
        // Looping follows the system wallpaper's loop setting.
        return mWallpaperServiceController.getLoop(WallpaperManager.FLAG_SYSTEM);
    }

    private boolean needPlay() {
        // Evaluates as (not memory save and not completed) or mIsNeedPlay. For example, memory
        // save on with the flag false gives false, while the flag set always gives true.
        return !mVideoDepthManager.isMemorySaveMode() && !mVideoDepthManager.isPlayCompletion() || mIsNeedPlay;
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_SYSTEM;
    }
}
