/*
 * Drives a video wallpaper through one VideoPlayer that is chosen when the engine is built. The
 * constructor starts a worker thread, picks the player, builds a release task and, on full-screen
 * AOD devices, registers a device-status listener. Wallpaper callbacks then run in this order:
 * onEngineCreate sizes the surface, onSurfaceCreated gives the player its path and holder, and
 * onSurfaceRedrawNeeded either starts async preparation or waits for a pending draw. Starting
 * playback is gated by canPlay. Subclasses supply the video path and the loop flag, and onDestroy
 * undoes the constructor's setup.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.container.SyncDrawer;
import com.miui.miwallpaper.container.video.FastPlayerImpl;
import com.miui.miwallpaper.container.video.MediaPlayerImpl;
import com.miui.miwallpaper.container.video.VideoPlayer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MediaUtils;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import miuix.os.Build;
import miuix.util.Log;

public abstract class VideoEngineImpl implements EngineService {
    protected final String TAG = "MiuiWallpaper-" + this.getClass().getSimpleName();
    protected final Context mContext;
    protected final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();
    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;
    protected UpdateAnimationCallback mUpdateAnimationVideoCallback;
    protected ValueAnimator mKeyguardRationAnimator = new ValueAnimator();
    protected ScheduledExecutorService mScheduledExecutorService = new ScheduledThreadPoolExecutor(1);
    protected ScheduledFuture mFuture;
    protected boolean mIsTaskRunning;
    protected HandlerThread mWorker;
    protected Handler mWorkerHandler;
    protected WallpaperService.Engine mEngine;
    protected VideoPlayer mPlayer;
    protected Runnable mRunnable;
    /**
     * Volatile so a value written by onVisibilityChanged(boolean) is seen by any thread that reads
     * it later.
     */
    protected volatile boolean mVisible;
    private FullscreenAodUtil.OnDeviceStatusListener mDeviceStatusChangeListener;
    /**
     * Set by onSurfaceChanged and cleared by the next redraw request, so each preWaitDraw is
     * matched by exactly one waitingForDrawComplete.
     */
    private boolean mSurfaceNeedRedraw = false;
    /**
     * Stays null until onSurfaceCreated runs; canPlay treats null as "surface not created yet".
     */
    private SurfaceHolder mSurfaceHolder;

    public VideoEngineImpl(Context context) {
        mContext = context;
        // The worker is started before initVideoCategory and initRunnable run. Both are
        // overridable and are called from the constructor, so a subclass override runs before the
        // subclass's own field initializers have run.
        mWorker = new HandlerThread(TAG);
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        initVideoCategory();
        initRunnable();
        initListeners();
    }

    private void initListeners() {
        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            mDeviceStatusChangeListener = status -> {
                // mPlayer was already assigned by initVideoCategory when this listener was
                // registered, so a status of 1 while full-screen AOD is on rewinds it to frame 0.
                if ((status == 1) && (FullscreenAodUtil.isFullscreenAodOn())) {
                    mPlayer.seekTo(0);
                }
            };
            FullscreenAodUtil.getInstance().registerDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

    protected void initRunnable() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The instanceof test also rejects null. Only a FastPlayerImpl is released here,
                // and mIsTaskRunning is set only in that case.
                if (mPlayer != null && mPlayer instanceof FastPlayerImpl) {
                    mPlayer.release();
                    mIsTaskRunning = true;
                }
            }
        };
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        mEngine = engine;
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
        // mIAnimationWallpaperRenderer must be assigned before this call, or this line throws. If
        // setEngine was never called, the engine flags are skipped and only the surface size is
        // requested.
        mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationVideoCallback);
        if (mEngine != null) {
            mEngine.setOffsetNotificationsEnabled(false);
            mEngine.setTouchEventsEnabled(false);
        }

        requestSurfaceSize(holder);
    }

    protected void requestSurfaceSize(SurfaceHolder holder) {
        Rect rect = ScreenUtils.getScreenRect(mContext);

        // Phones use the screen size as it is. Tablets scale the video so it covers the screen.
        if (!Build.IS_TABLET) {
            mWallpaperServiceController.setFixedSize(holder, rect.width(), rect.height());
            return;
        }

        int finalWidth, finalHeight;
        Rect requestSize = MediaUtils.parseVideoSize(getVideoPath());
        // An empty rect (zero or negative width or height) falls back to the screen size, which
        // also avoids dividing by zero below.
        if (!requestSize.isEmpty()) {
            // The larger ratio is used so both sides cover the screen, and the int cast truncates.
            // Example: screen 2000x1200 and video 1000x1000 give ratios 2.0 and 1.2, so the scale
            // is 2.0 and the size is 2000x2000.
            float scale = Math.max(rect.width() / (float) requestSize.width(), rect.height() / (float) requestSize.height());
            finalWidth = (int) (requestSize.width() * scale);
            finalHeight = (int) (requestSize.height() * scale);
        } else {
            finalWidth = rect.width();
            finalHeight = rect.height();
        }

        boolean success = mWallpaperServiceController.setFixedSize(holder, finalWidth, finalHeight);
        LogXKt.i(TAG, "requestSurfaceSize: finalWidth=" + finalWidth + " finalHeight=" + finalHeight + " size=" + rect + " requestSize=" + requestSize + " result=" + success);
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> callback) {
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);
        // stop is called only while the video is playing. The holder is detached afterwards in
        // every case, so the player keeps no reference to the surface.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.setSurfaceHolder(null);

        WallpaperUtils.setSurfaceTimeOut(mContext, mSurfaceHolder);

        // When given, the callback runs synchronously and always receives true.
        if (callback != null) {
            callback.accept(true);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        mVisible = visible;
    }

    @Override
    public void onVisibilityChanged() {
        // Sends the stored value back through the overridable method, so subclass overrides act on
        // the current visibility.
        onVisibilityChanged(mVisible);
        Log.getFullLogger(mContext).info(TAG, "active triggering onVisibilityChanged " + mVisible);
    }

    @Override
    public boolean enableShow(String wallpaperPath) {
        return WallpaperTypeUtils.isVideoType(wallpaperPath);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // The loop flag and path are set before the holder is attached. Preparation itself waits
        // for onSurfaceRedrawNeeded.
        setDataSource();
        mPlayer.setSurfaceHolder(holder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Opens the draw wait that onSurfaceRedrawNeeded closes through mSurfaceNeedRedraw.
        if (mPlayer instanceof SyncDrawer) {
            ((SyncDrawer) mPlayer).preWaitDraw();
        }
        mPlayer.updateSurfaceSize(width, height);
        mSurfaceNeedRedraw = true;

        // The cast requires the engine to be a UniversalWallpaper.UniversalEngine; any other
        // Engine type throws ClassCastException.
        if (mEngine != null) {
            ((UniversalWallpaper.UniversalEngine) mEngine).reportEngineShown(400);
        }
    }

    protected int getScreenSize(Configuration config) {
        // A null config is reported as the small screen-layout size.
        if (config == null) {
            return Configuration.SCREENLAYOUT_SIZE_SMALL;
        }
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        // The first redraw after the data source is set starts async preparation. With
        // MediaPlayerImpl, the prepared callback then decides whether to start.
        if (mPlayer.noPrepareResource()) {
            Log.getFullLogger(mContext).info(TAG, "onSurfaceRedrawNeeded no Prepare");
            prepareVideo();
        } else {
            if (mSurfaceNeedRedraw) {
                // The flag is cleared before waiting, so only the first redraw after a surface
                // change blocks on the draw.
                mSurfaceNeedRedraw = false;
                if (mPlayer instanceof SyncDrawer) {
                    ((SyncDrawer) mPlayer).waitingForDrawComplete();
                }
            }
            Log.getFullLogger(mContext).info(TAG, "onSurfaceRedrawNeeded is PrepareResource");
        }
    }

    @Override
    public void setNeedRedraw(boolean needRedraw) {

    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback updateAnimationVideoCallback) {
        mUpdateAnimationVideoCallback = updateAnimationVideoCallback;
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mWorker != null && mWorker.isAlive()) {
            mWorker.quitSafely();
        }
        if (mDeviceStatusChangeListener != null) {
            FullscreenAodUtil.getInstance().removeDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

    protected void initVideoCategory() {
        int wallpaperFlag = getWallpaperFlag();
        int effectType = mWallpaperServiceController.getEffectType(wallpaperFlag);
        int shaderId = mWallpaperServiceController.getShaderId(wallpaperFlag);

        initVideoCategory(mContext, wallpaperFlag, effectType, shaderId);
    }

    protected void initVideoCategory(Context context, int wallpaperFlag,
                                     int effectType, int shaderId) {
        // Releases any previous player that is still live, so this method can be called again to
        // switch players.
        if (mPlayer != null && !mPlayer.isPlayerReleased()) {
            mPlayer.release();
        }

        boolean playbackEnabled = mWallpaperServiceController.isSupportPlayback(wallpaperFlag);
        // FastPlayerImpl is used when there is a nonzero effect, when the device supports
        // full-screen AOD, or when playback is supported. Otherwise the plain MediaPlayerImpl is
        // used.
        if ((effectType != 0 || FullscreenAodUtil.CAN_FULLSCREEN_AOD || playbackEnabled)) {
            mPlayer = new FastPlayerImpl(context, effectType, shaderId, wallpaperFlag, TAG, playbackEnabled);
        } else {
            mPlayer = new MediaPlayerImpl(context, TAG);
            mPlayer.setPreparedCallback(() -> {
                // Guards against a prepared callback that arrives while the player reports no
                // prepared resource.
                if (mPlayer.noPrepareResource()) {
                    Log.getFullLogger(mContext).info(TAG, "call prepared, but no prepared, return");
                    return;
                }
                Log.getFullLogger(mContext).info(TAG, "player video on prepared");
                mPlayer.start();
                // The player is always started first. If canPlay fails, it is paused at once with
                // mode 0, the same mode pauseVideo uses when neither the last frame nor the shader
                // effect is kept.
                if (!canPlay()) {
                    mPlayer.pause(0);
                }
            });
        }
    }

    protected void setDataSource() {
        mPlayer.setLoop(needLoopVideo());
        mPlayer.setDataSource(getVideoPath());
    }

    protected void prepareVideo() {
        mPlayer.prepareAsync();
        Log.getFullLogger(mContext).info(TAG, "prepareVideo before playVideo");
    }

    protected SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    protected void stopVideo() {
        mPlayer.stop();
    }

    protected void pauseVideo(boolean keepLastFrame, boolean holdShaderEffect) {
        // keepLastFrame overrides holdShaderEffect. Looping videos use mode 1 and one-shot videos
        // use mode 3, while without keepLastFrame the mode is 0, or 2 when holdShaderEffect is
        // true.
        if (keepLastFrame) {
            if (needLoopVideo()) {
                mPlayer.pause(1);
            } else {
                mPlayer.pause(3);
            }
        } else {
            if (!holdShaderEffect) {
                mPlayer.pause(0);
            } else {
                mPlayer.pause(2);
            }
        }
    }

    protected void playVideo() {
        // Silently does nothing when canPlay fails. Nothing is retried here.
        if (canPlay()) {
            mPlayer.start();
        }
    }

    @Override
    public boolean needResponseConfigChange() {
        return WallpaperUtils.needResponseConfigChange();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(TAG);
        writer.println(prefix + "mPlayer=" + mPlayer);
        // Assumes mPlayer is non-null, which holds after construction because initVideoCategory
        // always assigns it.
        mPlayer.dump(prefix, fd, writer, args);
    }

    protected boolean canPlay() {
        // The checks run in this fixed order, and only the first failing reason is logged before
        // returning false.
        if (getSurfaceHolder() == null) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: !mSurfaceHasCreated");
            return false;
        }
        if (mWallpaperServiceController.isSuperSaveModeOn()) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: isSuperSavePowerModeOn");
            return false;
        }
        if (!mWallpaperServiceController.isScreenOn()) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: !isScreenOn");
            return false;
        }
        if (FullscreenAodUtil.isFullscreenAodOn() && !FullscreenAodUtil.getInstance().isDeviceOn()) {
            Log.getFullLogger(mContext).info(TAG, "canPlay: AOD#!isDeviceOn");
            return false;
        }

        return true;
    }

    protected boolean inPlaybackMode() {
        // All three conditions must hold. A MediaPlayerImpl is never in playback mode.
        return mPlayer instanceof FastPlayerImpl &&
               FullscreenAodUtil.isFullscreenAodOn() &&
               mWallpaperServiceController.isSupportPlayback(getWallpaperFlag());
    }

    protected void playToFirstFrame() {
        // Has no effect unless the player is a FastPlayerImpl.
        if (mPlayer instanceof FastPlayerImpl) {
            ((FastPlayerImpl) mPlayer).playTo(0);
        }
    }

    protected void playToEnd() {
        // Has no effect unless the player is a FastPlayerImpl.
        if (mPlayer instanceof FastPlayerImpl) {
            ((FastPlayerImpl) mPlayer).playToEnd();
        }
    }

    /**
     * Used by setDataSource and by tablet surface sizing, so it must be ready during
     * onEngineCreate.
     */
    protected abstract String getVideoPath();

    /**
     * Used by setDataSource for the loop setting and by pauseVideo to choose pause mode 1 or 3.
     */
    protected abstract boolean needLoopVideo();

    @Override
    public void updateVideoWallpaperFrame(int frameIndex) {
        // External frame updates are ignored in playback mode and whenever full-screen AOD is on.
        // Otherwise they only move a player that is not playing, so they never fight active
        // playback.
        if (inPlaybackMode()) {
            return;
        }

        if (!FullscreenAodUtil.isFullscreenAodOn()) {
            if (!mPlayer.isPlaying()) {
                mPlayer.seekTo(frameIndex);
            }
        }
    }
}
