/*
 * Engine for a streaming animated image wallpaper that drives one StreamAnimImageWallpaperRenderer
 * through screen, keyguard, wallpaper-update and configuration events. The constructor wires the
 * renderer's refresh and cancel callbacks to postDoFrame and stopDoFrame and starts a worker
 * thread. Most renderer work is posted to that worker's handler, so those tasks run one at a time
 * in posting order. The keyguard swipe ratio reaches mIAnimationWallpaperRenderer along three
 * routes: applied at once, through mKeyguardRationAnimator, or through a Folme value animation
 * back to 0 when the keyguard is hidden. mSwipeRatio and mNowSwapRatio are shared by these routes,
 * and onDestroy stops the Folme animations and the worker.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.container.openGL.StreamAnimImageWallpaperRenderer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ImageWallpaperRenderer;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopImageEngineImpl;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.util.Log;

public class StreamingImageEngineImpl extends DesktopImageEngineImpl {

    private final String TAG = getClass().getSimpleName();

    /**
     * Background thread that runs the posted renderer tasks; each post is queued behind those
     * posted earlier.
     */
    protected HandlerThread mWorker;
    protected Handler mWorkerHandler;
    private int mScreenSize;
    private KeyguardManager mKeyguardMgr;
    /**
     * Private copy of the configuration, kept as the baseline that onConfigurationChanged diffs
     * each new configuration against.
     */
    private Configuration mConfiguration;
    /**
     * Last requested target ratio; it is the start value of the next timed animation and lets
     * updateSwipeRatioNow detect a jump from 1 to 0.
     */
    private float mSwipeRatio = 0;
    /**
     * Ratio most recently sent to the renderer; the hide animation starts from this value.
     */
    private float mNowSwapRatio;
    private IStateStyle mSwipeState;
    private final String SWIPE_RATIO = "swipeRatio";
    private final AnimConfig animConfig;
    private volatile boolean mIsFSAodAnimRunning;

    private StreamAnimImageWallpaperRenderer mStreamAnimImageWallpaperRenderer;

    public StreamingImageEngineImpl(Context ctx) {
        super(ctx);
        mStreamAnimImageWallpaperRenderer = new StreamAnimImageWallpaperRenderer(ctx);
        mStreamAnimImageWallpaperRenderer.initStatus(mWallpaperServiceController.isSameImageWallpaperButEffect(), WallpaperServiceController.isSameEffectNotBlurState(), mWallpaperServiceController.isWallpaperEffectSame(), mWallpaperServiceController.isSameBlurState());
        mStreamAnimImageWallpaperRenderer.initLinkAnimaGLProgram();
        mStreamAnimImageWallpaperRenderer.setAnimatorBack();
        // The thread must be started before getLooper is called, so the handler is created only
        // after start.
        mWorker = new HandlerThread(TAG);
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        mConfiguration = new Configuration(ctx.getResources().getConfiguration());
        mScreenSize = getScreenSize(mConfiguration);
        mStreamAnimImageWallpaperRenderer.setCallBack(new AnimImageWallpaperRenderer.CallBack() {
            @Override
            public void onRefresh(boolean resetFps) {
                postDoFrame(resetFps);
            }

            @Override
            public void onCancelDrawFrame() {
                stopDoFrame();
            }
        });
        mStreamAnimImageWallpaperRenderer.setIsNeedRedraw(true);

        // Folme value state on this engine; with animConfig it eases SWIPE_RATIO out over 150 ms.
        mSwipeState = Folme.useValue(this);
        animConfig = new AnimConfig();
        animConfig.setEase(FolmeEase.cubicOut(150));
        animConfig.addListeners(new TransitionListener() {
            @Override
            public void onUpdate(Object target, Collection<UpdateInfo> key_value) {
                // Only updates named SWIPE_RATIO are used; each one is stored as the applied ratio
                // and forwarded to the renderer.
                UpdateInfo update = UpdateInfo.findByName(key_value, SWIPE_RATIO);
                if (update != null) {
                    mNowSwapRatio = update.getFloatValue();
                    mIAnimationWallpaperRenderer.updateAnim(update.getFloatValue());
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        mStreamAnimImageWallpaperRenderer.onSurfaceCreated();
    }

    @Override
    protected void updateMiniBitmap(Bitmap fullSizeFlashBitmap) {
        super.updateMiniBitmap(fullSizeFlashBitmap);
    }

    @Override
    protected ImageWallpaperRenderer getRendererInstance() {
        return mStreamAnimImageWallpaperRenderer;
    }

    @Override
    protected boolean needSupportWideColorGamut() {
        return super.needSupportWideColorGamut();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public void hideKeyguardWallpaper() {
        mWorkerHandler.post(() -> mStreamAnimImageWallpaperRenderer.hideKeyguardWallpaper());
    }

    @Override
    public void onScreenTurningOn() {
        // Runs at once on the calling thread, so the link state is reset before the posted reveal
        // and glass animations start.
        mStreamAnimImageWallpaperRenderer.resetLinkState();
        mWorkerHandler.post(() -> {
            // Turning on checks blackout type 2; turning off passes 2 when the keyguard is locked
            // and 1 otherwise.
            if (mWallpaperServiceController.shouldDoBlackoutAnim(2)) {
                mStreamAnimImageWallpaperRenderer.startRevealAnim(true);
            }
            mStreamAnimImageWallpaperRenderer.startGlassAnim();
        });
        if (FullscreenAodUtil.isFullscreenAodOn()) {
            mStreamAnimImageWallpaperRenderer.resetFSAodStatus(false);
        }
    }

    @Override
    public void onScreenTurningOff() {
        // Lock state is read at call time, before any task is posted.
        boolean isLocked = FullscreenAodUtil.getInstance().isLocked();
        final int blackType = mWallpaperServiceController.isKeyguardLocked() ? 2 : 1;
        if (mWallpaperServiceController.shouldDoBlackoutAnim(blackType)) {
            mWorkerHandler.post(() -> mStreamAnimImageWallpaperRenderer.startRevealAnim(false));
        }
        if (FullscreenAodUtil.isFullscreenAodOn()) {
            if (isLocked) {
                mWorkerHandler.post(() -> mStreamAnimImageWallpaperRenderer.startGlassFSAodAnim(false));
            }
        } else {
            mWorkerHandler.post(() -> mStreamAnimImageWallpaperRenderer.resetLinkAnimator());
        }
    }

    @Override
    public void hideKeyguardWallpaper(boolean anim, int animationDuration) {
        mWorkerHandler.post(() -> {
            mStreamAnimImageWallpaperRenderer.hideKeyguardWallpaper(anim, animationDuration);
            // Jumps the value to the last applied ratio, then eases it to 0; for example 0.6 steps
            // down to 0 over 150 ms through the listener. mSwipeRatio is left unchanged here.
            mSwipeState.setTo(SWIPE_RATIO, mNowSwapRatio).to(SWIPE_RATIO, Float.valueOf(0), animConfig);
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper: anim=" + anim + ", " + animationDuration);
        });
    }

    @Override
    public void onWallpaperUpdate(String packageName, int workspace) {
        mWorkerHandler.post(() -> {
            // EGL resources are released and a redraw flagged before the surface is resized.
            destroyEGLResource();
            mNeedRedraw = true;
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Rect frame = surfaceHolder.getSurfaceFrame();
            mStreamAnimImageWallpaperRenderer.setEnableScroll(getEnableScroll());
            Size wallpaperSize = mStreamAnimImageWallpaperRenderer.reportSurfaceSize();
            int width = wallpaperSize.getWidth();
            int height = wallpaperSize.getHeight();
            // Workspace 1 forces a desktop reload and 2 a keyguard reload; any other value forces
            // neither.
            if (workspace == 1) {
                mWallpaperServiceController.setDesktopForceReload(true);
            } else if (workspace == 2) {
                mWallpaperServiceController.setKeyguardForceReload(true);
            }
            // When the renderer's size differs from the surface frame, each side is clamped to at
            // least 128 and the surface fixed to that size. For example, 100x2400 against a
            // 1080x2400 frame becomes 128x2400. The renderer then gets false, or true when the
            // sizes already match.
            if (width != frame.width() || height != frame.height()) {
                width = Math.max(128, width);
                height = Math.max(128, height);
                Log.getFullLogger(mContext).info(TAG, "update wallpaper image rect width = " + width + ", height = " + height);
                mWallpaperServiceController.setFixedSize(surfaceHolder, width, height);
                mStreamAnimImageWallpaperRenderer.onWallpaperUpdate(workspace, false);
            } else {
                mStreamAnimImageWallpaperRenderer.onWallpaperUpdate(workspace, true);
            }
        });
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long duration) {
        // While the renderer reports an animation in progress, the request is dropped and
        // mSwipeRatio is not updated.
        if (!mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mWorkerHandler.post(() -> {
                // A zero duration applies the ratio at once. Otherwise the animator runs from the
                // previous target to the new one with deceleration.
                if (duration == 0) {
                    mNowSwapRatio = ratio;
                    updateSwipeRatioNow(ratio);
                } else {
                    mKeyguardRationAnimator.setDuration(duration);
                    mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
                    mKeyguardRationAnimator.setFloatValues(mSwipeRatio, ratio);
                    // Clears the listeners from earlier calls so that only this one forwards
                    // values.
                    mKeyguardRationAnimator.removeAllUpdateListeners();
                    mKeyguardRationAnimator.addUpdateListener(animation -> {
                        mNowSwapRatio = (float) animation.getAnimatedValue();
                        mIAnimationWallpaperRenderer.updateAnim((float) animation.getAnimatedValue());
                    });
                    mKeyguardRationAnimator.start();
                }
                // Updated only after the animator starts, so the animator begins from the old
                // target.
                mSwipeRatio = ratio;
                Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
            });
        }
    }

    @Override
    public void notifyFSAODAnimStart() {
        if (mStreamAnimImageWallpaperRenderer != null) {
            mStreamAnimImageWallpaperRenderer.notifyFSAODAnimStart();
        }
    }

    @Override
    public void showKeyguardWallpaper(boolean isInteractive, int count) {
        super.showKeyguardWallpaper(isInteractive, count);
        // Runs on the calling thread, not the worker, after the base class has handled the show.
        if (FullscreenAodUtil.isFullscreenAodOn()) {
            mStreamAnimImageWallpaperRenderer.startGlassFSAodAnim(true);
        } else {
            mStreamAnimImageWallpaperRenderer.resetLinkAnimator();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // updateFrom writes the new values into mConfiguration and returns a bit mask of the
        // fields that changed.
        int configUpdate = mConfiguration.updateFrom(configuration);
        boolean isScreenLayoutChanges = (configUpdate & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
        boolean isOrientationChanges = (configUpdate & ActivityInfo.CONFIG_ORIENTATION) != 0;
        Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, Orientation change = " + isOrientationChanges + ", layout change = " + isScreenLayoutChanges);
        // Orientation is acted on only when the screen-size bit is also set and the computed size
        // is unchanged. An orientation change without that bit is only logged.
        if (isScreenLayoutChanges) {
            int screenSize = getScreenSize(configuration);
            if (mScreenSize != screenSize) {
                Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, new screen size = " + screenSize + ", old screen size = " + mScreenSize);
                mScreenSize = screenSize;
                // A new screen size switches the renderer's screen and cancels its pending draw
                // message.
                mStreamAnimImageWallpaperRenderer.onSwitchScreen();
                mStreamAnimImageWallpaperRenderer.cancelDrawMessage();
            } else if (isOrientationChanges) {
                mStreamAnimImageWallpaperRenderer.onScreenOrientationChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops Folme animations that target this engine before the worker quits; quitSafely still
        // handles tasks already due.
        Folme.clean(new Object[]{this});
        mWorker.quitSafely();
    }

    private void updateSwipeRatioNow(float swipeRatio) {
        // A direct jump from 1 to 0 reaches the renderer only while the keyguard is locked. For
        // example, when unlocked, 1 to 0 is skipped, although the caller has already set
        // mNowSwapRatio to 0. The KeyguardManager is fetched lazily on the first such jump.
        if (swipeRatio == 0 && mSwipeRatio == 1) {
            if (mKeyguardMgr == null) {
                mKeyguardMgr = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            }
            if (mKeyguardMgr.isKeyguardLocked()) {
                mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
            }
        } else {
            mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
        }
    }
}
