/*
 * Plays a linkage video wallpaper that moves between device states (AOD, LOCK, HOME) in step with
 * sleep, wake and keyguard commands. Surface creation and wallpaper updates build a
 * LinkageVideoAnimator on a dedicated high-priority worker thread and then move it to the state
 * the device is in now. mState records the last state so each later transition can animate from
 * it. Player errors come back through mCallback and trigger a limited number of rebuilds on the
 * main thread. A wallpaper update resets that retry limit.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.LinkageVideoAnimator;
import com.miui.miwallpaper.container.video.CodecVideoPlayer;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.DeviceState;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.LimitTask;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;

import miuix.util.Log;

public class LinkageVideoEngine implements EngineService {
    /**
     * Cap given to mLimitTask: the number of error-triggered rebuilds it allows before
     * onPlayOccurError starts logging warnings instead.
     */
    private static final int MULTI_GREATEST_COUNT = 5;
    protected final WallpaperServiceController mWSController =
            WallpaperServiceController.getInstance();
    protected final MiuiWallpaperManagerService mWMService =
            MiuiWallpaperManagerService.getInstance();
    protected final int mWhich;
    protected final String TAG;
    private final HandlerThread mWork;
    protected final Handler mWorkerHandler;
    protected final Context mContext;
    protected WallpaperService.Engine mEngine;
    private final boolean mIsPreview;
    private DeviceState mState;
    private final KeyguardManager mKeyguardManager;
    /**
     * Seeded from KeyguardManager, set by goingtosleep and cleared by keyguardgoingaway, so waking
     * up can choose LOCK or HOME without querying the keyguard again.
     */
    private boolean mKeyguardLock;

    private final CodecVideoPlayer.PlayerCallback mCallback =
            LinkageVideoEngine.this::onPlayOccurError;
    /**
     * Retry body run by mLimitTask: rebuilds the player and re-applies the current state, but only
     * if the last holder still has a valid surface, so a retry after the surface is gone does
     * nothing.
     */
    private final LimitTask mLimitTask = new LimitTask(new Runnable() {
        @Override
        public void run() {
            SurfaceHolder holder = mSurfaceHolder;
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid())
                LinkageVideoEngine.this.initAndShowState(holder);
        }
    }, MULTI_GREATEST_COUNT);

    private SurfaceHolder mSurfaceHolder;
    private LinkageVideoAnimator mLinkageAnimator;

    public LinkageVideoEngine(Context context, boolean isPreview, int which) {
        // For example, a preview engine with which 1 gets the tag CLVEngine-PV-1 and a normal one
        // gets CLVEngine-1; the tag also names the worker thread and is passed to the animator.
        TAG = "CLVEngine" + (isPreview ? "-PV" : "") + "-" + which;
        mWhich = which;
        mContext = context;
        mWork = new HandlerThread(TAG);
        mWork.start();
        mWorkerHandler = new Handler(mWork.getLooper());
        // Posted rather than called directly so that the priority change applies to the worker
        // thread itself and not to the thread running the constructor.
        mWorkerHandler.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO));
        mIsPreview = isPreview;
        mKeyguardManager = context.getSystemService(KeyguardManager.class);
        mKeyguardLock = mKeyguardManager.isKeyguardLocked();
    }

    public LinkageVideoEngine(Context context, int which) {
        this(context, false, which);
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        mEngine = engine;
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        initAndShowState(surfaceHolder);
    }

    /**
     * The player is rebuilt first so that animateToState acts on the new animator; preview always
     * starts from AOD, and other engines derive the state from the context and the keyguard.
     */
    private void initAndShowState(SurfaceHolder holder) {
        initPlayer(holder);
        DeviceState state;
        if (isPreview()) {
            state = DeviceState.AOD;
        } else {
            state = getDeviceState();
        }
        Log.d(TAG, "initAndShowState: state=" + state);
        animateToState(state);
    }

    /**
     * Reached through mCallback. The retry hops to the main thread, and tryRunTask returning false
     * means the budget is spent, so no rebuild happens until onWallpaperUpdate resets the count.
     */
    private void onPlayOccurError() {
        Log.getFullLogger(mContext).error(TAG, "linkageVideo::onPlayOccurError, player occur error");
        ThreadUtils.runOnMainThread(() -> {
            if (!mLimitTask.tryRunTask()) {
                Log.getFullLogger(mContext).warn(TAG, "linkageVideo::onPlayOccurError, player occur error and times of retry reaches limit");
            }
        });
    }

    /**
     * Destroys any previous animator before creating one bound to the worker handler, so the
     * engine keeps at most one animator. With an empty path, the new animator is kept but never
     * initialised.
     */
    private void initPlayer(SurfaceHolder holder) {
        if (mLinkageAnimator != null) {
            mLinkageAnimator.destroy();
        }
        LinkageVideoParam param = getLinkageVideoParam();
        mLinkageAnimator = new LinkageVideoAnimator(mContext, getWallpaperFlag(), mWorkerHandler, param, TAG);
        mLinkageAnimator.setVideoCallback(mCallback);
        String videoPath = getVideoPath();
        Log.getFullLogger(mContext).info(
                TAG, "linkageVideo::initPlayer: getVideoPath="
                        + videoPath
                        + " param="
                        + param);
        if (TextUtils.isEmpty(videoPath)) {
            Log.getFullLogger(mContext).error(TAG, "linkageVideo::initPlayer: videoPath is null");
            return;
        }
        // A string with a scheme is parsed as a URI; a plain path such as /sdcard/a.mp4 has no
        // scheme and is wrapped with Uri.fromFile instead.
        if (isUri(videoPath)) {
            mLinkageAnimator.init(Uri.parse(videoPath), holder);
        } else {
            mLinkageAnimator.init(Uri.fromFile(new File(videoPath)), holder);
        }
    }

    private boolean isUri(String path) {
        try {
            Uri uri = Uri.parse(path);
            return uri.getScheme() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With animate, the animator plays from the recorded previous state (null before the first
     * call) to the new one; otherwise it seeks straight to the new state. mState is updated even
     * when there is no animator, so the next transition starts from the right place.
     */
    private void animateToState(DeviceState state, boolean animate) {
        if (mLinkageAnimator != null) {
            if (animate) {
                mLinkageAnimator.animateFormTo(mState, state);
            } else {
                mLinkageAnimator.seekToState(state);
            }
        }
        mState = state;
    }

    private void animateToState(DeviceState state) {
        animateToState(state, true);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Casts the engine, so setEngine must have been given a
        // UniversalWallpaper.UniversalEngine.
        if (mEngine != null) {
            ((UniversalWallpaper.UniversalEngine) mEngine).reportEngineShown(400L);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        mLinkageAnimator.destroy();
        Log.getFullLogger(mContext).info(TAG, "onSurfaceDestroyed");
    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback updateAnimationCallback) {
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> consumer) {
        // Pending worker posts are dropped before the looper quits, and then the consumer is told
        // that teardown succeeded; a null consumer is skipped.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWork.quitSafely();
        WallpaperUtils.setSurfaceTimeOut(mContext, mSurfaceHolder);
        if (consumer != null) {
            consumer.accept(true);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean enableShow(String type) {
        return "linkage_video".equals(type);
    }

    @Override
    public void hideKeyguardWallpaper() {

    }

    @Override
    public void onScreenTurningOn() {
    }

    @Override
    public void onScreenTurningOff() {
    }

    @Override
    public void hideKeyguardWallpaper(boolean animate, int which) {
        hideKeyguardWallpaper();
    }

    @Override
    public void showKeyguardWallpaper(boolean animate, int which) {
        showKeyguardWallpaper();
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long time) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onWallpaperUpdate(String type, int which) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate:: type=" + type + " which=" + which);
        // Restores the full retry budget before rebuilding, so earlier playback errors don't block
        // recovery with the new video.
        mLimitTask.resetCount();
        initPlayer(mSurfaceHolder);
        animateToState(getDeviceState());
    }

    @Override
    public void onAmbientModeChanged(boolean isInAmbientMode, long duration) {
        // Acts only on entering ambient mode, and only when neither fullscreen AOD nor preview is
        // active, since in those cases onCommand's goingtosleep handles AOD; here the animator
        // seeks to AOD without animating.
        if (!isInAmbientMode || FullscreenAodUtil.isFullscreenAodOn() || isPreview()) {
            return;
        }
        animateToState(DeviceState.AOD, false);
    }

    @Override
    public void setNeedRedraw(boolean needRedraw) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        if (mLinkageAnimator != null) {
            mLinkageAnimator.dump(writer, args);
        }
        writer.print("mState=");
        writer.println(mState);
    }

    protected String getVideoPath() {
        return mWSController.getVideoPath(getWallpaperFlag(), false);
    }

    protected LinkageVideoParam getLinkageVideoParam() {
        return mWMService.getLinkageVideoParam(getWallpaperFlag());
    }

    private DeviceState getDeviceState() {
        return DeviceState.getState(mContext, mKeyguardManager.isKeyguardLocked());
    }

    @Override
    public int getWallpaperFlag() {
        return mWhich;
    }

    @Override
    public boolean isPreview() {
        return mIsPreview;
    }

    @Override
    public void onCommand(String action) {
        Log.getFullLogger(mContext).info(TAG, "onCommand action=" + action);
        if (action == null) return;
        // The lock flag is updated from this command first; wakingup then picks LOCK while the
        // flag is set or in preview, and HOME otherwise.
        updateKeyguardState(action);
        switch (action) {
            case "android.wallpaper.wakingup":
                animateToState((isPreview() || mKeyguardLock) ? DeviceState.LOCK : DeviceState.HOME);
                break;
            case "android.wallpaper.goingtosleep":
                if (FullscreenAodUtil.isFullscreenAodOn() || isPreview()) {
                    animateToState(DeviceState.AOD);
                }
                break;
            case "android.wallpaper.keyguardgoingaway":
                animateToState(DeviceState.HOME);
                break;
        }

    }

    private void updateKeyguardState(String action) {
        switch (action) {
            case "android.wallpaper.goingtosleep":
                mKeyguardLock = true;
                break;
            case "android.wallpaper.keyguardgoingaway":
                mKeyguardLock = false;
                break;
        }
    }

    protected LinkageVideoParam getDefaultLinkageVideoParam() {
        // 派生类需要覆写
        return null;
    }
}
