/*
 * Drives a shared VideoDepthManager singleton so a video depth wallpaper plays, pauses and seeks
 * as the engine, the screen, fullscreen AOD and configuration change, with subclasses supplying
 * the video path and loop flag. The constructor starts a worker thread and an AOD status listener.
 * Surface callbacks hand the surface and data source to the manager and size the buffer. Play
 * helpers rebuild the fast player on demand through reInitPlayer. A delayed release task, posted
 * on the main thread when the keyguard wallpaper hides and cancelled on screen-on or reinit, frees
 * depth memory; onDestroy releases the manager and stops the worker.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.container.videodepth.VideoDepthManager;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.os.Build;

import miuix.util.Log;

public abstract class VideoDepthEngineImpl implements EngineService {
    /**
     * Built from the runtime subclass name, so each subclass logs under its own tag.
     */
    protected final String TAG = "MiuiWallpaper-" + this.getClass().getSimpleName();
    protected final Context mContext;
    protected final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();

    protected WallpaperService.Engine mEngine;
    protected HandlerThread mWorker;
    protected Handler mWorkerHandler;
    protected UpdateAnimationCallback mUpdateAnimationVideoCallback;

    /**
     * Private copy of the resources configuration; onConfigurationChanged diffs against it with
     * updateFrom, which also brings it up to date.
     */
    private final Configuration mConfiguration;
    /**
     * Screen layout size bucket from getScreenSize, compared on layout changes to tell a real
     * screen switch from a rotation.
     */
    private int mScreenSize;

    protected ValueAnimator mKeyguardRationAnimator = new ValueAnimator();
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set by onSurfaceChanged and cleared by onSurfaceRedrawNeeded; nothing else in this class
     * reads it.
     */
    private boolean mSurfaceNeedRedraw = false;
    /**
     * Set by onResolutionChanged and consumed by the next onSurfaceChanged, which rebuilds the
     * player and clears it.
     */
    private boolean mResolutionChanged;

    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;

    protected VideoDepthManager mVideoDepthManager;

    protected volatile boolean mVisible;

    private FullscreenAodUtil.OnDeviceStatusListener mDeviceStatusChangeListener;

    private static final int DELAY_LOCK_FREE_MEMORY_MS = 3 * 1000;
    private static final int DELAY_FREE_MEMORY_MS = 6 * 1000;

    /**
     * Runs on the main thread after the delay from startReleaseTask. For a flag isLockWhich does
     * not match, memory is kept while playback has not completed; lock wallpapers always enter
     * memory save mode.
     */
    private final Runnable mReleaseTask = () -> {
        LogXKt.i(TAG, "idle state, free depth memory");
        if (!MiuiWallpaperManager.isLockWhich(getWallpaperFlag()) && !mVideoDepthManager.isPlayCompletion()) {
            LogXKt.i(TAG, "idle state, free depth memory ignore");
            return;
        }
        mVideoDepthManager.enterMemorySaveMode();
    };

    public VideoDepthEngineImpl(Context context) {
        mVideoDepthManager = VideoDepthManager.getInstance();
        Log.d("VideoDepth", "VideoDepthEngineImpl init " + this);
        mContext = context;
        mWorker = new HandlerThread(TAG);
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        mConfiguration = new Configuration(mContext.getResources().getConfiguration());
        mScreenSize = getScreenSize(mConfiguration);
        initListeners();
    }

    private void initListeners() {
        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            // Only status 1 with fullscreen AOD on rewinds the video to position 0; other statuses
            // are ignored.
            mDeviceStatusChangeListener = status -> {
                if (status == 1 && FullscreenAodUtil.isFullscreenAodOn()) {
                    mVideoDepthManager.seekTo(0);
                }
            };
            FullscreenAodUtil.getInstance().registerDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        this.mEngine = engine;
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
        // mIAnimationWallpaperRenderer is never assigned in this class, so it must be set before
        // onEngineCreate or this call fails; onEngineDestroyed relies on it too.
        mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationVideoCallback);
        if (mEngine != null) {
            mEngine.setOffsetNotificationsEnabled(false);
            mEngine.setTouchEventsEnabled(false);
        }
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> isCallbackDisconnectConsumer) {
        Log.e("VideoDepth", "onEngineDestroyed " + this);
        // Detaches the callback after finishing the renderer so no further animation updates reach
        // a destroyed engine.
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);

        if (mVideoDepthManager.isPlaying()) {
            mVideoDepthManager.stop();
        }
        // Clearing the holder before the surface timeout setup keeps the manager from drawing to a
        // surface that is going away.
        mVideoDepthManager.setSurfaceHolder(null);
        WallpaperUtils.setSurfaceTimeOut(mContext, mSurfaceHolder);
        // The consumer is optional; when given it is always told true.
        if (isCallbackDisconnectConsumer != null) {
            isCallbackDisconnectConsumer.accept(true);
        }
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        mVisible = visible;
    }

    @Override
    public void onVisibilityChanged() {
        // Re-enters the one-argument overload with the stored value, so subclass overrides of it
        // run again without a new visibility event.
        onVisibilityChanged(mVisible);
        Log.getFullLogger(mContext).info(TAG, "active triggering onVisibilityChanged " + mVisible);
    }

    @Override
    public boolean enableShow(String wallpaperType) {
        return WallpaperTypeUtils.isVideoType(wallpaperType);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // The data source is set before the holder so the manager has its video before it gets a
        // surface.
        setDataSource();

        mVideoDepthManager.setSurfaceHolder(mSurfaceHolder);
        // In playback mode a screen that is on shows the last frame and a screen that is off shows
        // frame 0.
        if (inPlaybackMode()) {
            if(mWallpaperServiceController.isScreenOn()) {
                mVideoDepthManager.seekToEnd();
            } else {
                mVideoDepthManager.seekTo(0);
            }
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Forces a portrait-shaped buffer whatever the callback reports, e.g. 2400x1080 becomes a
        // fixed size of 1080x2400.
        holder.setFixedSize(Math.min(width, height), Math.max(width, height));
        mVideoDepthManager.updateSurfaceSize(width, height);
        mSurfaceNeedRedraw = true;
        // Deferred from onResolutionChanged so the player is rebuilt only once the surface has its
        // new size.
        if (mResolutionChanged) {
            reInitPlayer();
            mResolutionChanged = false;
        }
        mVideoDepthManager.onSwitchScreen();
        if (null != mEngine) {
            ((UniversalWallpaper.UniversalEngine)mEngine).reportEngineShown(400);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        EngineService.super.onConfigurationChanged(newConfig);
        boolean isOrientationChange = false;
        boolean isLayoutChange = false;
        // updateFrom returns a bit mask of the fields that differed and copies newConfig into
        // mConfiguration, so the next call diffs against this one.
        int diffConfig = mConfiguration.updateFrom(newConfig);
        if ((diffConfig & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            isLayoutChange = true;
        }
        if ((diffConfig & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            isOrientationChange = true;
        }
        Log.getFullLogger(mContext).info(TAG,"onConfigurationChanged, Orientation change = " + isOrientationChange + ", layout change = " + isLayoutChange);
        // An orientation change without a screen size change is only logged. With a size change, a
        // new size bucket means a screen switch, while the same bucket plus an orientation bit
        // means a rotation; e.g. both bits set and a bucket unchanged at LARGE calls
        // onScreenOrientationChanged.
        if (isLayoutChange) {
            int screenSize = getScreenSize(newConfig);
            if (mScreenSize != screenSize) {
                Log.getFullLogger(mContext).info(TAG,"onConfigurationChanged, new screen size = " + screenSize + ", old screen size = " + mScreenSize);
                mScreenSize = screenSize;
                mVideoDepthManager.onSwitchScreen();
            } else if (isOrientationChange){
                mVideoDepthManager.onScreenOrientationChanged();
            }
        }
    }

    @Override
    public void onResolutionChanged() {
        EngineService.super.onResolutionChanged();
        mResolutionChanged = true;
        mVideoDepthManager.onResolutionChanged();
    }

    protected int getScreenSize(Configuration configuration) {
        // A null configuration counts as SCREENLAYOUT_SIZE_SMALL rather than throwing.
        if (configuration == null) return Configuration.SCREENLAYOUT_SIZE_SMALL;
        return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    @Override
    public void setNeedRedraw(boolean needRedraw) {
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        // Only clears the flag set by onSurfaceChanged; no drawing happens here.
        if (mSurfaceNeedRedraw) {
            mSurfaceNeedRedraw = false;
        }
        Log.getFullLogger(mContext).info(TAG, "onSurfaceRedrawNeeded is " + "PrepareResource");
    }

    protected void setDataSource() {
        // The loop flag is set before the data source so it applies to the video being loaded.
        mVideoDepthManager.setLoop(needLoopVideo());
        mVideoDepthManager.setDataSource(getVideoPath());
    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback callback) {
        this.mUpdateAnimationVideoCallback = callback;
    }

    @Override
    public void onDestroy() {
        Log.e("VideoDepth", "engine service destroy " + this);
        // The pending release task is cancelled first so it cannot run on the main thread after
        // the manager is released.
        cancelReleaseTask();
        mVideoDepthManager.release();
        if (null != mWorker && mWorker.isAlive()) {
            // quitSafely lets messages already due on the worker, such as PixelCopy callbacks,
            // finish before the looper stops.
            mWorker.quitSafely();
        }
        if (mDeviceStatusChangeListener !=  null) {
            FullscreenAodUtil.getInstance().removeDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }


    protected SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    protected void pauseVideo(boolean isLockScreen, boolean isShouldPlayWhileScreenOff) {
        // Picks a pause mode: lock screen with looping gives 1, lock screen without looping gives
        // 3, otherwise 2 when the video should keep playing with the screen off and 0 when not.
        if (isLockScreen) {
            if (needLoopVideo()) {
                mVideoDepthManager.pause(1);
            } else {
                mVideoDepthManager.pause(3);
            }
        } else {
            if (isShouldPlayWhileScreenOff) {
                mVideoDepthManager.pause(2);
            } else {
                mVideoDepthManager.pause(0);
            }
        }
    }

    protected void playVideo() {
        // Nothing starts unless canPlay passes; a fast player released by the memory task is
        // rebuilt before start.
        if (canPlay()) {
            if (mVideoDepthManager.getFastPlayer() == null) {
                reInitPlayer();
            }
            mVideoDepthManager.start();
        }
    }

    protected void playToFirstFrame() {
        // Unlike playVideo this skips canPlay, so it moves to the first frame even with the screen
        // off.
        if (mVideoDepthManager.getFastPlayer() == null) {
            reInitPlayer();
        }
        mVideoDepthManager.playTo(0);
    }

    protected void playToEnd() {
        if (mVideoDepthManager.getFastPlayer() == null) {
            reInitPlayer();
        }
        mVideoDepthManager.playToEnd();
    }

    abstract protected String getVideoPath();
    abstract protected boolean needLoopVideo();

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        out.println(TAG);
    }

    /**
     * Checks run in order and the first failure is logged and returns false: no surface, super
     * save mode, screen off, then fullscreen AOD with the device reported off.
     */
    protected boolean canPlay() {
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

    @Override
    public void setLockscreenVideoSurface(Surface surface, Surface unLockSurface) {
        mVideoDepthManager.setLockscreenVideoSurface(surface, unLockSurface);
    }

    @Override
    public void controlVideoDepth(int action) {
        Log.d("VideoDepth", "controlVideoDepth status = " + action);
        // Action 2 and 4 both pause with mode 0, 1 starts, 3 pauses with mode 2, and 5 starts only
        // if playback has not completed; other values do nothing.
        if(action == 2) {
            mVideoDepthManager.pause(0);
        } else if(action == 1) {
            mVideoDepthManager.start();
        } else if(action == 3) {
            mVideoDepthManager.pause(2);
        } else if(action == 4) {
            mVideoDepthManager.pause(0);
        } else if(action == 5) {
            if (!mVideoDepthManager.isPlayCompletion()) {
                mVideoDepthManager.start();
            }
        }
    }

    @Override
    public List<Bitmap>getVideoDepthScreenshot() {
        long startTime = System.currentTimeMillis();
        List<Bitmap> bitmaps = new ArrayList<>();
        // Default size, used only when no WindowManager is available.
        int width = 1080;
        int height = 2400;

        Surface surfaceAlpha = mVideoDepthManager.getAlphaSurface();
        Surface surfaceNormal = mVideoDepthManager.getNormalSurface();
        if (null == surfaceAlpha || null == surfaceNormal) {
            Log.i("VideoDepth", "getVideoDepthScreenshot surfaceAlpha is null");
            return null;
        }

        WindowManager windowManager = mContext.getSystemService(WindowManager.class);
        if (windowManager != null) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            // Fold devices and tablets keep the window bounds as they are; phones get portrait
            // order, e.g. 2400x1080 bounds give 1080x2400.
            if (SystemSettingUtils.IS_FOLD_DEVICE || Build.IS_TABLET) {
                width = bounds.width();
                height = bounds.height();
            } else {
                width = Math.min(bounds.width(), bounds.height());
                height = Math.max(bounds.width(), bounds.height());
            }
        }

        Bitmap bitmapAlpha = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bitmapNormal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Counts down once per PixelCopy callback; both callbacks run on the worker thread, so
        // this thread only waits.
        final CountDownLatch latch = new CountDownLatch(2);
        AtomicBoolean alphaSuc = new AtomicBoolean(false);
        AtomicBoolean normalSuc = new AtomicBoolean(false);
        PixelCopy.request(surfaceNormal, bitmapNormal, result -> {
            if(result == PixelCopy.SUCCESS) {
                normalSuc.set(true);
                Log.i("VideoDepth", "getVideoDepthScreenshot SUCCESS 1");
            } else  {
                Log.i("VideoDepth", "getVideoDepthScreenshot FAILED 1");
            }
            latch.countDown();
        }, mWorkerHandler);
        PixelCopy.request(surfaceAlpha, bitmapAlpha, result -> {
            if(result == PixelCopy.SUCCESS) {
                alphaSuc.set(true);
                Log.i("VideoDepth", "getVideoDepthScreenshot SUCCESS 2");
            }else  {
                Log.i("VideoDepth", "getVideoDepthScreenshot FAILED 2");
            }
            latch.countDown();
        }, mWorkerHandler);
        try {
            // The await result is ignored: on a 160 ms timeout the success flags alone decide, so
            // a copy still pending counts as failed. Only an interrupt reaches the catch and
            // returns null.
            latch.await(160, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.i("VideoDepth", "getVideoDepthScreenshot overtime");
            return null;
        }
        // Both copies must succeed; the list then holds the alpha bitmap first and the normal
        // bitmap second.
        if(alphaSuc.get() && normalSuc.get()) {
            bitmaps.add(bitmapAlpha);
            bitmaps.add(bitmapNormal);
            Log.d("VideoDepth", "getVideoDepthScreenshot duration = " + (System.currentTimeMillis() - startTime));
            return bitmaps;
        } else {
            Log.i("VideoDepth", "getVideoDepthScreenshot return null");
            return null;
        }
    }

    @Override
    public void updateVideoWallpaperFrame(int currentVideoFrame) {
        // In playback mode frame updates are ignored so they do not override the AOD-driven
        // position.
        if (inPlaybackMode()) {
            return;
        }
        Log.d("VideoDepth", "updateVideoWallpaperFrame video isPlaying = " + mVideoDepthManager.isPlaying());
        mVideoDepthManager.seekTo(currentVideoFrame);
    }

    private void startReleaseTask() {
        // Cancelling first leaves at most one pending release task.
        cancelReleaseTask();
        // Lock wallpapers free memory after 3 s, others after 6 s.
        long time = MiuiWallpaperManager.isLockWhich(getWallpaperFlag()) ? DELAY_LOCK_FREE_MEMORY_MS : DELAY_FREE_MEMORY_MS;
        ThreadUtils.postDelayOnMainThread(mReleaseTask, time);
    }

    private void cancelReleaseTask() {
        // Goes through the main handler because startReleaseTask posts there via ThreadUtils.
        if(ThreadUtils.getMainHandler().hasCallbacks(mReleaseTask)) {
            ThreadUtils.getMainHandler().removeCallbacks(mReleaseTask);
        }
    }

    @Override
    public void hideKeyguardWallpaper() {
        // The release task is scheduled only when memoryOptimizeEnable holds; screen-on cancels it
        // under the same check.
        if (memoryOptimizeEnable()) {
            startReleaseTask();
        }
    }

    @Override
    public void onScreenTurningOn() {
        if (memoryOptimizeEnable()) {
            cancelReleaseTask();
        }
    }

    @Override
    public void onScreenTurningOff() {
        // Screen-off rebuilds a fast player the release task may have freed, so it is ready before
        // the next play.
        reInitPlayer();
    }

    protected final void reInitPlayer() {
        if (memoryOptimizeEnable()) {
            cancelReleaseTask();
        }
        // Rebuilds only when the fast player is null and engineShowingDepth is true. The new
        // player is prepared and paused with mode 0 so it waits instead of playing.
        if (engineShowingDepth() && this.mVideoDepthManager.getFastPlayer() == null) {
            LogXKt.i(TAG, "reInit videoDepthManager");
            this.mVideoDepthManager.releaseAndInitFastPlayer(false);
            this.mVideoDepthManager.prepare();
            this.mVideoDepthManager.pause(0);

            if (inPlaybackMode()) {
                // In playback mode the current position divided by 1000 is passed to seekTo, e.g.
                // 2500 gives 2 if the division is integer.
                this.mVideoDepthManager.seekTo(this.mVideoDepthManager.getCurrentPosition() / 1000);
            }
        }
    }

    private boolean memoryOptimizeEnable() {
        // Needs both engineShowingDepth and an OS3-or-later build; otherwise release tasks are
        // never scheduled or cancelled.
        return engineShowingDepth() && SystemBuildUtil.isOs3AtLeast();
    }

    protected final boolean engineShowingDepth() {
        // True for any flag isLockWhich does not match, or for a lock flag when the controller
        // reports the video is not the same video wallpaper.
        return !MiuiWallpaperManager.isLockWhich(getWallpaperFlag())
                || !mWallpaperServiceController.isSameVideoWallpaper();
    }

    protected boolean inPlaybackMode() {
        // Requires fullscreen AOD on and controller support for playback on this wallpaper flag;
        // it changes seeking in onSurfaceCreated, updateVideoWallpaperFrame and reInitPlayer.
        return FullscreenAodUtil.isFullscreenAodOn()
                && mWallpaperServiceController.isSupportPlayback(getWallpaperFlag());
    }
}
