/*
 * Base engine for image wallpapers that draws with EGL and OpenGL on its own HandlerThread, so
 * every GL object is created, used and destroyed on that one thread. The constructor starts the
 * worker; onEngineCreate posts creation of the EglHelper and renderer, and the surface callbacks
 * post EGL setup, size changes and redraws in that order behind it. Each frame runs preRender,
 * which rebuilds a missing context or surface and reruns renderer setup; then requestRender, which
 * draws and swaps; then postRender, which tears EGL down at once or after DELAY_FINISH_RENDERING
 * ms. The volatile flags mNeedRedraw and mSurfaceHasCreated are written from the caller's thread
 * and read on the worker. mIAnimationWallpaperRenderer must be set before onEngineCreate, which
 * dereferences it.
 */
package com.miui.miwallpaper.wallpaperservice.impl;

import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.service.wallpaper.WallpaperService;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.util.Consumer;

import com.android.systemui.glwallpaper.EglHelper;
import com.miui.miwallpaper.animation.IAnimationWallpaperRenderer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.ImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.util.WorkerHandler;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.MiSightUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;

import miuix.util.Log;

public abstract class ImageEngineImpl implements EngineService {
    protected final String TAG;
    private final int mInterval;
    private final int HIGH_REFRESH_RATE;
    protected static final int DELAY_FINISH_RENDERING = 1000;
    protected HandlerThread mWorker;
    protected WallpaperService.Engine mEngine;
    protected Handler mWorkerHandler;
    protected Context mContext;
    protected IAnimationWallpaperRenderer mIAnimationWallpaperRenderer;
    protected UpdateAnimationCallback mUpdateAnimationImageCallback;
    private EglHelper mEglHelper;
    /**
     * Written by setNeedRedraw and onSurfaceChanged, consumed and cleared by preRenderInternal on
     * the worker; volatile so the worker sees writes from other threads.
     */
    protected volatile boolean mNeedRedraw;
    private ImageWallpaperRenderer mRenderer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set only after EGL init has run on the worker and cleared on surface destruction;
     * postDoFrame drops requests while it is false.
     */
    private volatile boolean mSurfaceHasCreated;
    protected final static int MIN_SURFACE_WIDTH = 128;
    protected final static int MIN_SURFACE_HEIGHT = 128;
    protected ValueAnimator mKeyguardRationAnimator = new ValueAnimator();
    protected float mSwipeRatio;
    /**
     * A single shared instance, so removeCallbacks in cancelFinishRenderingTask can match and
     * remove the exact task that was posted.
     */
    private final Runnable mFinishRenderingTask = this::finishRendering;
    protected final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();
    /**
     * Keyed by getWallpaperFlag(), it holds the frame task posted most recently, so a newer
     * request can cancel one that has not run yet.
     */
    private HashMap<Integer, Runnable> mRunnableMap = new HashMap<>();
    protected final Configuration mConfiguration;
    protected int mScreenSize;
    /**
     * Starts the worker thread named after the concrete subclass and registers its handler under
     * this engine's wallpaper flag.
     */
    public ImageEngineImpl(Context context) {
        TAG = getClass().getSimpleName();
        mInterval = 2;
        HIGH_REFRESH_RATE = 120;
        mContext = context;
        mWorker = new HandlerThread(TAG);
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        WorkerHandler.getInstance().update(getWallpaperFlag(), mWorkerHandler);
        // Keeps a private copy of the configuration, so updateFrom in onConfigurationChanged diffs
        // against this engine's own snapshot and not against a shared object.
        mConfiguration = new Configuration(mContext.getResources().getConfiguration());
        mScreenSize = getScreenSize(mConfiguration);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // updateFrom returns a bit mask of the fields that differ and copies the new values into
        // the snapshot.
        int changes = mConfiguration.updateFrom(newConfig);
        boolean isLayoutChanged = (changes & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
        boolean isOrientationChanged = (changes & ActivityInfo.CONFIG_ORIENTATION) != 0;
        Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, Orientation change = " + isOrientationChanged
                + ", layout change = " + isLayoutChanged + " this: " + this);
        // Orientation is only acted on when the screen size also changed and the size class stayed
        // the same; a change of size class goes to onSwitchScreen instead, even if orientation
        // also changed.
        if (isLayoutChanged) {
            int scs = getScreenSize(newConfig);
            // Example: moving from a NORMAL layout (2) to a LARGE one (3) gives a new size class,
            // so onSwitchScreen runs instead of onScreenOrientationChanged.
            if (mScreenSize != scs) {
                Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged, new screen size = " + scs
                        + ", old screen size = " + mScreenSize + " this: " + this);
                mScreenSize = scs;
                onSwitchScreen();
            } else if (isOrientationChanged) {
                onScreenOrientationChanged();
            }
        }
    }

    protected void onSwitchScreen() {
    }

    protected void onScreenOrientationChanged() {
    }
   protected int getScreenSize(Configuration config) {
       // A null configuration is treated as the small size class, so callers always get a valid
       // size value.
       if (config == null) {
           return Configuration.SCREENLAYOUT_SIZE_SMALL;
       }
       return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
   }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void setAnimationCallback(UpdateAnimationCallback updateAnimationImageCallback) {
        mUpdateAnimationImageCallback = updateAnimationImageCallback;
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        mEngine = engine;
    }

    @Override
    public void setNeedRedraw(boolean needRedraw) {
        mNeedRedraw = needRedraw;
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
        // The holder is stored synchronously, while EGL and renderer creation is posted, so all GL
        // objects belong to the worker thread.
        this.mSurfaceHolder = holder;
        mIAnimationWallpaperRenderer.setAnimalCallback(mUpdateAnimationImageCallback);
        mWorkerHandler.post(() -> {
            mEglHelper = getEglHelperInstance();
            mEglHelper.setFromWhich(getWallpaperFlag());
            mRenderer = getRendererInstance();
            // Runs after the renderer exists because the fixed surface size comes from the
            // renderer's report.
            updateSurfaceSize();
            mRenderer.setOnBitmapChanged(this::updateMiniBitmap);
        });
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> callback) {
        // The animation renderer is released on the calling thread; the GL renderer and EGL are
        // released later on the worker, after any tasks already queued.
        mIAnimationWallpaperRenderer.finish();
        mIAnimationWallpaperRenderer.setAnimalCallback(null);
        mIAnimationWallpaperRenderer = null;
        mWorkerHandler.post(() -> {
            mRenderer.finish();
            mRenderer = null;
            mEglHelper.finish();
            mEglHelper = null;
            // The callback, if given, receives true only once the worker has released the renderer
            // and EGL.
            if (callback != null) {
                callback.accept(true);
            }
        });
    }

    @Override
    public boolean enableShow(String which) {
        return WallpaperTypeUtils.isImageType(which);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        Log.getFullLogger(mContext).info(TAG, "onSurfaceCreated." + this);
        // Tasks run in post order, so this uses the EglHelper and renderer made by the task queued
        // in onEngineCreate.
        mWorkerHandler.post(() -> {
            mEglHelper.init(holder, needSupportWideColorGamut());
            mRenderer.onSurfaceCreated();
            // Set last, so postDoFrame only starts posting frames once EGL init and renderer setup
            // have run.
            mSurfaceHasCreated = true;
        });
    }

    protected abstract boolean needSupportWideColorGamut();

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWorkerHandler.post(() -> {
            mRenderer.onSurfaceChanged(width, height);
            // Makes the next preRender rerun the renderer's surface setup with the current frame
            // size.
            mNeedRedraw = true;
        });
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        mWorkerHandler.post(() -> {
            // Without a pending redraw request this callback draws nothing.
            if (mNeedRedraw) {
                if (mEglHelper != null) {
                    Trace.beginSection("ImageWallpaper#finishRendering");
                    // Tearing down the current surface and context first forces preRender to build
                    // fresh ones against the current surface before drawing.
                    mEglHelper.destroyEglSurface();
                    mEglHelper.destroyEglContext();
                    Trace.endSection();
                }
                drawFrame();
            }
        });
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Cleared synchronously, so any postDoFrame call after this returns without posting.
        this.mSurfaceHasCreated = false;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due run before the looper stops; the shared
        // handler registration is then cleared with null.
        this.mWorker.quitSafely();
        WorkerHandler.getInstance().update(getWallpaperFlag(), null);
    }
    private void drawFrame() {
        // By default, rendering is finished right after the frame is drawn
        drawFrame(false);
    }

    /**
     * Draws a frame.
     *
     * @param forceRepaint true to postpone finishing rendering, false to finish it right away
     */
    protected void drawFrame(boolean forceRepaint) {
        // Both are null before the create task has run and after onEngineDestroyed's worker task,
        // so frames posted in those windows are dropped.
        if (mEglHelper == null || mRenderer == null) {
            Log.getFullLogger(mContext).warn(TAG, "drawFrame ignore: mEglHelper = "
                    + mEglHelper + ", mRenderer = " + mRenderer);
            return;
        }
        // Check if we need to create new context and create new surface
        preRender();

        requestRender();

        // Check if we need to finish rendering
        postRender(forceRepaint);

        // The cast means mEngine must be a UniversalWallpaper.UniversalEngine whenever it is set.
        if (mEngine != null){
            ((UniversalWallpaper.UniversalEngine)mEngine).reportEngineShown(50); // 报告引擎显示
        }

        MiSightUtils.getInstance().reportDrawFrameDurationIfNeed();
    }

    public void preRender() {
        // Wall-clock time around preRenderInternal is recorded as the pre-render duration;
        // requestRender and postRender record theirs the same way.
        final long start = System.currentTimeMillis();
        Trace.beginSection(TAG + "#preRender");
        preRenderInternal();
        Trace.endSection();
        final long interval = System.currentTimeMillis() - start;
        MiSightUtils.getInstance().setPreRenderDuration(interval);
    }

    @Override
    @Deprecated
    public void changeEffectToPreview(int which, int effect, int resId, boolean isTurnOnBlur, ParcelFileDescriptor pfd) {
        // The GL calls are posted to the worker thread. It draws one frame with a temporary
        // program, then frees its textures.
        if (which != getWallpaperFlag()) {
            return;
        }
        Log.d(TAG, "changeEffectToPreview " + effect);
        mWorkerHandler.post(() -> {
            if (mEglHelper == null || mRenderer == null) {
                return;
            }
            // If the context or surface cannot be rebuilt, the preview is skipped and nothing is
            // drawn.
            if (!recreateEglContextOrEglSurface()) {
                return;
            }
            Bitmap bitmap;
            bitmap = mWallpaperServiceController.getDesktopBitmap();
            // The preview program is built from the desktop and keyguard bitmaps and set up
            // against the renderer's current surface size before its single frame is drawn.
            AnimatorProgram animatorProgram = mWallpaperServiceController.getAnimatorProgramByEffectId(which, effect, resId, mContext,
                    bitmap, mWallpaperServiceController.getKeyguardBitmap());
            animatorProgram.setIsTurnOnBlur(isTurnOnBlur);
            animatorProgram.useGLProgram();
            animatorProgram.setup(bitmap, new TextureConfig(resId, true));
            animatorProgram.onSurfaceCreated(bitmap);
            animatorProgram.onSurfaceChanged(mRenderer.mSurfaceSize.width(), mRenderer.mSurfaceSize.height());
            renderByProgram(animatorProgram);
            mEglHelper.swapBuffer();
            // postRender(false) releases EGL right after the swap, unless finishRendering skips
            // the teardown.
            postRender(false);
            animatorProgram.disposeMainTexture();
            animatorProgram.disposeTexture();
        });
    }

    @Override
    public synchronized void changeScrollWithScreen(boolean isScrollWithScreen) {
        // synchronized serialises concurrent callers of this method; the redraw itself still runs
        // later on the worker.
        int wallpaperFlag = getWallpaperFlag();
        //changeScrollWithScreen的逻辑只支持到底部壁纸
        if (wallpaperFlag != WallpaperManager.FLAG_SYSTEM) {
            return;
        }
        mRenderer.sizeWhenUseScrollScreen(isScrollWithScreen);
        // The setting is stored as 1 for true and 0 for false.
        SystemSettingUtils.setScrollWithScreen(isScrollWithScreen ? 1 : 0);
        Log.d(TAG, "desktop edit changeScrollWithScreen: " + isScrollWithScreen);
        postDoFrame(false);
    }

    private void renderByProgram(AnimatorProgram animatorProgram) {
        // Clears to opaque black and sets the viewport to the whole surface frame before the
        // program draws.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
        animatorProgram.onDrawFrame();
    }

    private void preRenderInternal() {
        final Rect frame = getSurfaceHolder().getSurfaceFrame();
        // A finish task still pending from an earlier forceRepaint frame is cancelled so it cannot
        // destroy the context in the middle of this frame.
        cancelFinishRenderingTask();
        boolean needRedraw = false;
        if (!mEglHelper.hasEglContext()) {
            // The old surface is destroyed before a new context is made, so the surface is always
            // recreated against the context that is current.
            mEglHelper.destroyEglSurface();
            if (!mEglHelper.createEglContext()) {
                // On failure this only logs; requestRenderInternal then sees the missing context
                // and skips drawing.
                Log.getFullLogger(mContext).warn(TAG, "recreate egl context failed!");
            } else {
                needRedraw = true;
            }
        }
        if (mEglHelper.hasEglContext() && !mEglHelper.hasEglSurface()) {
            if (!mEglHelper.createEglSurface(getSurfaceHolder(), needSupportWideColorGamut())) {
                Log.getFullLogger(mContext).warn(TAG, "recreate egl surface failed!");
            }
        }
        // Renderer setup reruns when a context was just created or a redraw was requested.
        // Example: after finishRendering destroyed both, the next frame creates a context,
        // needRedraw becomes true and the renderer runs its surface-created and surface-changed
        // steps again for the new context.
        if (mEglHelper.hasEglContext() && mEglHelper.hasEglSurface() && (needRedraw || mNeedRedraw)) {
            if (mNeedRedraw) {
                mNeedRedraw = false;
            }
            mRenderer.onSurfaceCreated();
            mRenderer.onSurfaceChanged(frame.width(), frame.height());
        }
    }
    public void requestRender() {
        final long start = System.currentTimeMillis();
        Trace.beginSection(TAG + "#requestRender");
        requestRenderInternal();
        Trace.endSection();
        final long interval = System.currentTimeMillis() - start;
        MiSightUtils.getInstance().setRequestRenderDuration(interval);
    }
    private void requestRenderInternal() {
        final Rect frame = getSurfaceHolder().getSurfaceFrame();
        // Drawing is skipped when the context or surface is missing or the frame is empty, such as
        // 0x0 before the surface has been sized.
        if (!mEglHelper.hasEglContext() || !mEglHelper.hasEglSurface()
                || frame.width() <= 0 || frame.height() <= 0) {
            Log.getFullLogger(mContext).info(TAG, "requestRender: not ready, has context=" + mEglHelper.hasEglContext()
                    + ", has surface=" + mEglHelper.hasEglSurface() + ", frame=" + frame);
            return;
        }

        mRenderer.onDrawFrame();

        if (!mEglHelper.swapBuffer()) {
            Log.getFullLogger(mContext).error(TAG, "drawFrame failed!");
        }
        // Reached only on the drawing path, including when the swap fails; the early return above
        // never reaches it.
        ThreadUtils.countDownLatch(getWallpaperFlag());
    }

    public void postRender(boolean forceRepaint) {
        final long start = System.currentTimeMillis();
        Trace.beginSection(TAG + "#postRender");
        // With forceRepaint, EGL stays alive for DELAY_FINISH_RENDERING ms so further frames can
        // reuse it; without it, EGL is released at once.
        scheduleFinishRendering(forceRepaint);
        Trace.endSection();
        final long interval = System.currentTimeMillis() - start;
        MiSightUtils.getInstance().setPostRenderDuration(interval);
    }


    protected abstract void updateMiniBitmap(Bitmap bitmap);

    protected SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    protected void postDoFrame() {
        postDoFrame(false);
    }

    protected void postDoFrame(boolean forceRepaint) {
        if (!mSurfaceHasCreated) {
            return;
        }
        // Any frame still pending from an earlier request is removed, so a burst of requests
        // collapses into the latest one.
        Runnable runnable = mRunnableMap.get(getWallpaperFlag());
        if (runnable != null) {
            mWorkerHandler.removeCallbacks(runnable);
        }
        Runnable runnable1 = () -> drawFrame(forceRepaint);
        mRunnableMap.put(getWallpaperFlag(), runnable1);
        // The new task is recorded before it is handed to the worker, so a later call or
        // stopDoFrame can cancel it.
        ThreadUtils.runOnHandlerThread(mWorkerHandler, runnable1);
    }

    protected void stopDoFrame() {
        Runnable runnable = mRunnableMap.get(getWallpaperFlag());
        // Only a pending frame is removed; a frame already running on the worker completes.
        if (mWorkerHandler != null && runnable != null) {
            mWorkerHandler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onWallpaperRedraw() {
        ThreadUtils.runOnHandlerThread(mWorkerHandler, () -> {
            // Releasing EGL first makes the following preRender create a new context and rerun
            // renderer setup, so the frame is drawn from scratch.
            finishRendering();
            drawFrame();
        });
    }

    private EglHelper getEglHelperInstance() {
        return new EglHelper();
    }

    abstract protected ImageWallpaperRenderer getRendererInstance();

    private void updateSurfaceSize() {
        Size surfaceSize = mRenderer.reportSurfaceSize();
        // Each side is raised to at least 128. Example: a reported 100x2400 becomes a fixed size
        // of 128x2400.
        int bitmapWidth = Math.max(MIN_SURFACE_WIDTH, surfaceSize.getWidth());
        int bitmapHeight = Math.max(MIN_SURFACE_HEIGHT, surfaceSize.getHeight());
        Log.getFullLogger(mContext).info(TAG, "updateSurfaceSize width = " + bitmapWidth
                + ", height = " + bitmapHeight);
        mWallpaperServiceController.setFixedSize(mSurfaceHolder, bitmapWidth, bitmapHeight);
    }

    /**
     * Cancels the task responsible for finishing rendering
     */
    private void cancelFinishRenderingTask() {
        mWorkerHandler.removeCallbacks(mFinishRenderingTask);
    }

    /**
     * Schedules a task responsible for finishing rendering
     */
    private void scheduleFinishRendering(boolean forceRepaint) {
        if (forceRepaint) {
            // Cancelling before posting keeps at most one finish task queued and restarts its
            // delay. Example: forced frames at 0 ms and 600 ms move the teardown from 1000 ms to
            // 1600 ms.
            cancelFinishRenderingTask();
            mWorkerHandler.postDelayed(mFinishRenderingTask, DELAY_FINISH_RENDERING);
        } else {
            finishRendering();
        }
    }

    private void finishRendering() {
        Trace.beginSection("ImageWallpaper#finishRendering");
        // EGL is kept alive while EffectUtils.isCanBeSeeStreaming() returns true; otherwise both
        // surface and context are destroyed.
        if (mEglHelper != null && !EffectUtils.isCanBeSeeStreaming()) {
            mEglHelper.destroyEglSurface();
            mEglHelper.destroyEglContext();
        }
        Trace.endSection();
    }

    protected void destroyEGLResource() {
        // The trace section covers only posting the task; the teardown itself runs later on the
        // worker.
        Trace.beginSection("ImageWallpaper#destroyEGLResource");
        mWorkerHandler.post(() -> {
            if (mEglHelper != null) {
                mEglHelper.destroyEglSurface();
                mEglHelper.destroyEglContext();
            }
        });
        Trace.endSection();
    }

    @Override
    public void changeWallpaperEffect(int which, int effect, int resId) {
        // Requests for another wallpaper flag are ignored; matching ones just schedule a redraw.
        if (which != getWallpaperFlag()) {
            return;
        }
        postDoFrame();
    }

    private int getRefreshRate() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rate is truncated to an int, for example 59.94 becomes 59.
        int refreshRate = (int) display.getRefreshRate();
        Log.getFullLogger(mContext).info(TAG, "refresh_rate" + refreshRate);
        return refreshRate;
    }


    @Override
    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        out.println(TAG);
        // Each part is dumped in its own try block, so a failure in one, such as a null helper
        // after destruction, still lets the other and the final line print.
        try {
            mEglHelper.dump(prefix, fd, out, args);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "dump mEglHelper fail", e);
            out.println("dump mEglHelper fail, e = " + e);
        }
        try {
            mRenderer.dump(prefix, fd, out, args);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "dump mRenderer fail", e);
            out.println("dump mRenderer fail, e = " + e);
        }
        out.println("needResponseConfig=" + needResponseConfigChange());
    }

    public ImageWallpaperRenderer getRenderer() {
        return mRenderer;
    }

    private boolean recreateEglContextOrEglSurface() {
        // Same rebuild steps as preRenderInternal, but it stops and returns false at the first
        // failed creation and does not rerun renderer setup.
        if (!mEglHelper.hasEglContext()) {
            mEglHelper.destroyEglSurface();
            if (!mEglHelper.createEglContext()) {
                Log.getFullLogger(mContext).warn(TAG, "recreate egl context failed!");
                return false;
            }
        }
        if (mEglHelper.hasEglContext() && !mEglHelper.hasEglSurface()) {
            if (!mEglHelper.createEglSurface(getSurfaceHolder(), needSupportWideColorGamut())) {
                Log.getFullLogger(mContext).warn(TAG, "recreate egl surface failed!");
                return false;
            }
        }
        return true;
    }

    public boolean isDrawRunning() {
        // True only while both context and surface exist, that is from preRender until
        // finishRendering releases them, including the delayed window after a forced repaint.
        return mEglHelper.hasEglContext() && mEglHelper.hasEglSurface();
    }
}
