/*
 * Abstract base for sensor-driven video wallpapers. It chooses a FastSensorMediaPlayer when the
 * effect type is nonzero and a CodecMediaPlayer when it is zero, and forwards surface,
 * configuration, fold and wallpaper-update events to that player. Surface creation and destruction
 * register and unregister a fold listener, and visibility changes mark that listener active or
 * inactive. A surface or orientation change sets a flag that the next redraw request consumes to
 * refresh the player's surface. changeWallpaperEffect swaps the player when the effect crosses
 * between zero and nonzero, carrying the surface, the play parameters and the lock-screen role
 * over to the new player.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.container.sensor.CodecMediaPlayer;
import com.miui.miwallpaper.container.sensor.FastSensorMediaPlayer;
import com.miui.miwallpaper.container.sensor.ISenSorMediaPlayer;
import com.miui.miwallpaper.manager.FoldManager;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miuix.util.Log;

public abstract class SensorEngineImpl implements EngineService {
    /**
     * Built from the runtime class's simple name, so each subclass logs under its own tag; the
     * same string names the worker thread.
     */
    protected final String TAG = "MiuiWallpaper-" + this.getClass().getSimpleName();
    protected Context mContext;
    protected HandlerThread mWorker;
    protected Handler mWorkerHandler;
    protected ISenSorMediaPlayer mSensorMediaPlayer;
    protected Configuration mConfiguration;
    protected final WallpaperServiceController mWallpaperServiceController;
    protected final FoldManager mFoldManager;
    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;
    protected UpdateAnimationCallback mUpdateAnimationSensorCallback;
    /**
     * effectType and shaderId describe the current effect, and effectType decides the player
     * class; which caches getWallpaperFlag() for the check in changeWallpaperEffect.
     */
    protected int shaderId, which;
    protected int effectType;
    protected ValueAnimator mKeyguardRationAnimator = new ValueAnimator();

    protected WallpaperService.Engine mEngine;
    protected boolean mEngineVisible;

    /**
     * Set by surface and orientation changes and cleared by the next onSurfaceRedrawNeeded, so
     * several changes lead to one refresh.
     */
    private boolean mNeedRefreshSurface;
    protected int mScreenSize;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Reads mSensorMediaPlayer at each callback, so after changeWallpaperEffect swaps players,
     * fold and angle events reach the new player.
     */
    private final FoldManager.FoldStatusChangeListener mFoldStatusChangeListener = new FoldManager.FoldStatusChangeListener() {
        @Override
        public void onFoldDisplayChanged(boolean isMainFold) {
            mSensorMediaPlayer.onFoldDisplayChanged(isMainFold);
        }

        @Override
        public void onAngelChange(float angel) {
            mSensorMediaPlayer.onSensorAngelChange(angel);
        }
    };

    /**
     * A nonzero effect type selects FastSensorMediaPlayer and zero selects CodecMediaPlayer. The
     * configuration is copied so that later updateFrom calls can diff against it without altering
     * the resources' own object.
     */
    public SensorEngineImpl(Context context) {
        mContext = context;
        mWallpaperServiceController = WallpaperServiceController.getInstance();
        mFoldManager = mWallpaperServiceController.getFoldManager();
        effectType = SystemSettingUtils.getWallpaperEffectType(getWallpaperFlag());
        shaderId = MiuiWallpaperManagerService.getInstance().getShaderId(getWallpaperFlag());
        which = getWallpaperFlag();
        if (effectType != 0) {
            mSensorMediaPlayer = new FastSensorMediaPlayer(mContext, effectType, shaderId, getWallpaperFlag());
        } else {
            mSensorMediaPlayer = new CodecMediaPlayer(mContext, this.getClass().getSimpleName(), getWallpaperFlag());
        }
        mConfiguration = new Configuration(mContext.getResources().getConfiguration());
        mScreenSize = getScreenSize(mConfiguration);
        mWorker = new HandlerThread(TAG);
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // updateFrom merges newConfig into the stored copy and returns a bitmask of the fields
        // that changed; the orientation and screen-size bits are tested below.
        int modifyDiff = mConfiguration.updateFrom(newConfig);
        boolean orientationChanged =
                (modifyDiff & ActivityInfo.CONFIG_ORIENTATION) != 0;
        boolean layoutChanged =
                (modifyDiff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
        Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, Orientation change = " + orientationChanged + ", layout change = " + layoutChanged);
        // A change of size class, for example from normal to large, calls onSwitchScreen. An
        // orientation change within the same size class notifies the player and schedules a
        // surface refresh. Before the player has a surface holder nothing happens, and mScreenSize
        // keeps its old value.
        if (layoutChanged) {
            int newScreenSize = getScreenSize(newConfig);
            if (mSensorMediaPlayer.getSurfaceHolder() == null) {
                return;
            }
            if (mScreenSize != newScreenSize) {
                Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, new screen size = " + newScreenSize + ", old screen size = " + mScreenSize);
                mScreenSize = newScreenSize;
                mSensorMediaPlayer.onSwitchScreen();
            } else {
                if (orientationChanged) {
                    mSensorMediaPlayer.onScreenOrientationChanged();
                    mNeedRefreshSurface = true;
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        mEngineVisible = visible;
        mFoldManager.reportListenerActive(mFoldStatusChangeListener, visible);
    }

    @Override
    public void onVisibilityChanged() {
        // Falls back to the last recorded visibility when no engine has been set.
        onVisibilityChanged(mEngine != null ? mEngine.isVisible() : mEngineVisible);
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        mEngine = engine;
        if (mEngine != null) {
            mEngineVisible = mEngine.isVisible();
        }
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
        // Passes on the callback stored by setAnimationCallback, so that setter must run before
        // this; a later setAnimationCallback isn't forwarded to the renderer.
        mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationSensorCallback);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        mSensorMediaPlayer.setSurfaceHolder(holder);
        registerFoldStateListener();
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The refresh itself waits for onSurfaceRedrawNeeded; the cast requires a
        // UniversalWallpaper.UniversalEngine.
        mNeedRefreshSurface = true;
        if (mEngine != null) {
            ((UniversalWallpaper.UniversalEngine) mEngine).reportEngineShown(400L);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        if (mNeedRefreshSurface) {
            mNeedRefreshSurface = false;
            mSensorMediaPlayer.refreshSurface();
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        unregisterFoldStateListener();
    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback updateAnimationCallback) {
        mUpdateAnimationSensorCallback = updateAnimationCallback;
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> callback) {
        // Stops the renderer and detaches its callback before releasing the player, which receives
        // the caller's callback to report completion.
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);
        WallpaperUtils.setSurfaceTimeOut(mContext, mSurfaceHolder);
        mSensorMediaPlayer.release(callback);
    }

    @Override
    public void onDestroy() {
        // Final teardown: destroys the player and lets the worker looper run its queued messages
        // before it stops.
        mSensorMediaPlayer.destroy();
        mWorker.quitSafely();
    }

    @Override
    public boolean enableShow(String type) {
        return WallpaperTypeUtils.isSensorType(type);
    }

    @Override
    public void onWallpaperUpdate(String type, int which) {
        int newEffectType = SystemSettingUtils.getWallpaperEffectType(which);
        // Keeps the remainder after dividing by 10000, so an id of 10023 becomes 23 before it is
        // compared with the stored shaderId.
        int newShaderId = MiuiWallpaperManagerService.getInstance().getEffectId(which) % 10000;

        // The effect is switched first so that setPlayParams below reaches the player that will
        // actually be used.
        if (effectType != newEffectType || shaderId != newShaderId) {
            changeWallpaperEffect(which, newEffectType, newShaderId);
        }
        // The big-screen count is reduced by one, so 120 is passed as 119; the small-screen count
        // and stiffness pass unchanged.
        int totalFrameCount = SystemSettingUtils.getSensorVideoBigScreenFrameCount(mContext, which) - 1;
        int centerFrameCount = SystemSettingUtils.getSensorVideoSmallScreenFrameCount(mContext, which);
        int stiffness = SystemSettingUtils.getSensorVideoStiffness(mContext, which);
        mSensorMediaPlayer.setPlayParams(mWallpaperServiceController.getSensorPath(which), totalFrameCount, centerFrameCount, stiffness);
        mSensorMediaPlayer.updateCurrentWallpaper();//更新壁纸
    }

    @Override
    public void changeWallpaperEffect(int which, int newEffectType, int newShaderId) {
        // Requests for a different wallpaper flag are ignored.
        if (which != this.which) {
            return;
        }
        // The player is replaced only when the effect moves between zero and nonzero, such as 0 to
        // 3 or 3 to 0, because each side uses a different player class. Moves such as 2 to 3, or 0
        // to 0, keep the current player and only update it.
        if ((newEffectType == 0 || effectType == 0) && newEffectType != effectType) {
            unregisterFoldStateListener();
            // 停止视频播放后销毁mediaplayer
            mSensorMediaPlayer.release(null);
            mSensorMediaPlayer.destroy();

            effectType = newEffectType;
            shaderId = newShaderId;
            int totalFrameCount = SystemSettingUtils.getSensorVideoBigScreenFrameCount(mContext, which) - 1;
            int centerFrameCount = SystemSettingUtils.getSensorVideoSmallScreenFrameCount(mContext, which);
            int stiffness = SystemSettingUtils.getSensorVideoStiffness(mContext, which);
            // Read from the old player before it is replaced, so the lock-screen role carries over
            // to the new one together with the surface holder.
            boolean isLockScreenEngine = mSensorMediaPlayer.getIsLockScreenEngine();

            if (newEffectType != 0) {
                mSensorMediaPlayer = new FastSensorMediaPlayer(mContext, newEffectType, newShaderId, getWallpaperFlag());
                updateAlphaByWindowParam(1.0f);
            } else {
                mSensorMediaPlayer = new CodecMediaPlayer(mContext, this.getClass().getSimpleName(), getWallpaperFlag());
                ((CodecMediaPlayer) mSensorMediaPlayer).setIsChangeWallpaperEffect(true);
            }
            mSensorMediaPlayer.setPlayParams(mWallpaperServiceController.getSensorPath(which), totalFrameCount, centerFrameCount, stiffness);
            mSensorMediaPlayer.setIsLockScreenEngine(isLockScreenEngine);
            mSensorMediaPlayer.setSurfaceHolder(mSurfaceHolder);
            //初始化一下mediaplayer才能播放
            mSensorMediaPlayer.onVisibilityChanged(true);
            registerFoldStateListener();
        } else {
            effectType = newEffectType;
            shaderId = newShaderId;
            mSensorMediaPlayer.changeWallpaperEffect(which, newEffectType, newShaderId);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(TAG);
        mSensorMediaPlayer.dump(prefix, fd, writer, args);
    }

    protected int getScreenSize(Configuration configuration) {
        if (configuration != null) {
            return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        return Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    private void registerFoldStateListener() {
        // Only system which values listen for fold changes; unregistering also marks the listener
        // inactive in the fold manager.
        if (MiuiWallpaperManager.isSystemWhich(getWallpaperFlag())) {
            mFoldManager.addFoldStatusChangeListener(mFoldStatusChangeListener);
        }
    }

    private void unregisterFoldStateListener() {
        if (MiuiWallpaperManager.isSystemWhich(getWallpaperFlag())) {
            mFoldManager.removeFoldStatusChangeListener(mFoldStatusChangeListener);
            mFoldManager.reportListenerActive(mFoldStatusChangeListener, false);
        }
    }

    @Override
    public void setNeedRedraw(boolean needRedraw) {
    }
}
