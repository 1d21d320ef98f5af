/*
 * Renders the home-screen wallpaper through the parent animated-image renderer, adding a zoom-out
 * effect and a surface widened for scrolling. startScaleAnim and resetScaleAnim drive a scale
 * value from 1 to 0, which setGLViewport turns into an enlarged, centered GL viewport, with
 * refresh() called after each change. The sizing methods measure the screen and the texture into
 * the shared mSurfaceSize, making it wider when scrolling is on. getAnimatorProgram keeps or
 * rebuilds the effect animator that the surface, reveal and status methods forward to.
 */
package com.miui.miwallpaper.container.openGL;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Process;
import android.os.Trace;
import android.util.Size;

import com.miui.maml.animation.interpolater.QuartEaseOutInterpolater;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.opengl.render.IDesktopImageWallpaperRender;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.ScenarioRecognitionUtil;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miuix.util.Log;

public class DesktopAnimImageWallpaperRenderer extends AnimImageWallpaperRenderer implements IDesktopImageWallpaperRender {
    /**
     * The animation runs its value from 1 down to 0, and setGLViewport maps it linearly onto a
     * viewport ratio from SCALE_VIEWPORT_MAX (value 1) to SCALE_VIEWPORT_MIN (value 0), so the
     * wallpaper starts 20% enlarged and settles at normal size over 750 ms.
     */
    private static final float ANIMATION_SCALE_START = 1.0f;
    private static final float ANIMATION_SCALE_END = 0.0f;
    private static final float SCALE_VIEWPORT_MAX = 1.2f;
    private static final float SCALE_VIEWPORT_MIN = 1.0f;
    private static final int SCALE_ANIMATION_DURATION = 750;

    /**
     * These three are volatile so a write made by animator callbacks or public calls on one thread
     * is seen by the thread running setGLViewport.
     */
    private volatile boolean mWallpaperScaling;// 壁纸放大动画是否在执行
    private volatile float mScaleValue;
    /**
     * Set by resetScaleAnim and cleared by the next setGLViewport, forcing one frame through the
     * scaled-viewport path.
     */
    private volatile boolean mIsResetScale;

    private final ValueAnimator mScaleAnimator;
    private final Context mContext;
    private WallpaperServiceController mWallpaperServiceController;
    private Handler mWorkerHandler;
    /**
     * Read by the sizing methods and onSurfaceChanged to decide whether the surface is widened;
     * setting it resizes nothing by itself.
     */
    private volatile boolean mEnableScroll;
    private ScenarioRecognitionUtil mScenarioRecognitionUtil;

    public DesktopAnimImageWallpaperRenderer(Context context, Handler handler) {
        super(context);
        mContext = context;
        mWallpaperServiceController = WallpaperServiceController.getInstance();
        mScenarioRecognitionUtil = ScenarioRecognitionUtil.getInstance();
        mWorkerHandler = handler;
        mScaleAnimator = new ValueAnimator();
        mScaleAnimator.setDuration(SCALE_ANIMATION_DURATION);
        mScaleAnimator.setInterpolator(new QuartEaseOutInterpolater());
        mScaleAnimator.setFloatValues(ANIMATION_SCALE_START, ANIMATION_SCALE_END);
        // Each frame stores the new scale and calls refresh() so the next draw picks it up in
        // setGLViewport.
        mScaleAnimator.addUpdateListener(animation -> {
            mScaleValue = (float) animation.getAnimatedValue();
            refresh();
        });
        mScaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both restore the default priority raised in startScaleAnim and
                // clear the scaling and scenario flags, so a cancelled zoom leaves the same state
                // as a finished one.
                setThreadPriority(false, "end");
                mWallpaperScaling = false;
                mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_UNLOCK_JANK_1, false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                Trace.beginSection("start anim");
                mWallpaperScaling = true;
                Trace.endSection();
                mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_UNLOCK_JANK_1, true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setThreadPriority(false, "cancel");
                mWallpaperScaling = false;
                mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_UNLOCK_JANK_1, false);
            }
        });
    }

    @Override
    public Size reportSurfaceSize() {
        // Picks reportSurfaceSizeCompat1 when config changes need no response,
        // reportSurfaceSizeCompat otherwise.
        if (!WallpaperUtils.needResponseConfigChange()) {
            return reportSurfaceSizeCompat1();
        } else {
            return reportSurfaceSizeCompat();
        }
    }

    /**
     * Starts from the screen rect and, only with scrolling on, widens it to the texture's aspect
     * at screen height but never below 1.1 times the screen width. Example: screen 1080x2400 and
     * texture 1440x2560 give 2400*1440/2560 = 1350, above 1188, so 1350x2400; with scrolling off
     * the result is 1080x2400.
     */
    private Size reportSurfaceSizeCompat() {
        mSurfaceSize.set(ScreenUtils.getScreenRect(MiWallpaperApplication.getInstance()));
        if (mEnableScroll) {
            mTexture.use(null);
            Rect bitmapRect = mTexture.getTextureDimensions();
            // Multiplying before dividing keeps integer precision; the fraction is truncated.
            int width = mSurfaceSize.height() * bitmapRect.width() / bitmapRect.height();
            width = Math.max(width, (int) (mSurfaceSize.width() * 1.1));
            mSurfaceSize.set(0, 0, width, mSurfaceSize.height());
        }
        return new Size(mSurfaceSize.width(), mSurfaceSize.height());
    }

    /**
     * Scales the texture to cover the screen using the larger axis ratio and rounds to the nearest
     * pixel, so unlike reportSurfaceSizeCompat the result can exceed the screen even with
     * scrolling off. Example: screen 1080x2400 and texture 1440x2560 give scale max(0.75, 0.9375)
     * = 0.9375 and 1350x2400; a 1080x2400 texture gives 1080x2400, widened to 1188 only with
     * scrolling on.
     */
    private Size reportSurfaceSizeCompat1() {
        mSurfaceSize.set(ScreenUtils.getScreenRect(MiWallpaperApplication.getInstance()));
        mTexture.use(null);
        int displayWidth = mSurfaceSize.width();
        int displayHeight = mSurfaceSize.height();
        Rect bitmapRect = mTexture.getTextureDimensions();
        float scale = Math.max((float) displayWidth / bitmapRect.width(), (float) displayHeight / bitmapRect.height());
        int width = (int) ((float) bitmapRect.width() * scale + 0.5f);
        int height = (int) ((float) bitmapRect.height() * scale + 0.5f);
        int targetW = width;
        // The 10% margin keeps room to scroll when the covering width is close to the screen
        // width.
        if (mEnableScroll && targetW < mSurfaceSize.width() * 1.1) {
            targetW = (int) ((float) mSurfaceSize.width() * 1.1f);
        }
        mSurfaceSize.set(0, 0, targetW, height);
        Log.getFullLogger(mContext).info(TAG, "reportSurfaceSize: scale=" + scale + " displayWidth=" + displayWidth + " displayHeight=" + displayHeight + " bitmapRect=" + bitmapRect + " mEnableScroll=" + mEnableScroll + " width=" + width + " height=" + height + " targetWidth=" + targetW);
        return new Size(mSurfaceSize.width(), mSurfaceSize.height());
    }

    /**
     * Repeats both reportSurfaceSize rules with scrollWithScreen in place of mEnableScroll, so a
     * size can be computed for a scroll setting without storing it; mSurfaceSize is still
     * overwritten.
     */
    @Override
    public Size sizeWhenUseScrollScreen(boolean scrollWithScreen) {
        if (!WallpaperUtils.needResponseConfigChange()) {
            mSurfaceSize.set(ScreenUtils.getScreenRect(MiWallpaperApplication.getInstance()));
            mTexture.use(null);
            int displayWidth = mSurfaceSize.width();
            int displayHeight = mSurfaceSize.height();
            Rect bitmapRect = mTexture.getTextureDimensions();
            float scale = Math.max((float) displayWidth / bitmapRect.width(), (float) displayHeight / bitmapRect.height());
            int width = (int) ((float) bitmapRect.width() * scale + 0.5f);
            int height = (int) ((float) bitmapRect.height() * scale + 0.5f);
            int targetW = width;
            if (scrollWithScreen && targetW < mSurfaceSize.width() * 1.1) {
                targetW = (int) ((float) mSurfaceSize.width() * 1.1f);
            }
            mSurfaceSize.set(0, 0, targetW, height);
            Log.getFullLogger(mContext).info(TAG, "reportSurfaceSize: scale=" + scale + " displayWidth=" + displayWidth + " displayHeight=" + displayHeight + " bitmapRect=" + bitmapRect + " mEnableScroll=" + mEnableScroll + " width=" + width + " height=" + height + " targetWidth=" + targetW);
            return new Size(mSurfaceSize.width(), mSurfaceSize.height());
        } else {
            mSurfaceSize.set(ScreenUtils.getScreenRect(MiWallpaperApplication.getInstance()));
            if (scrollWithScreen) {
                mTexture.use(null);
                Rect bitmapRect = mTexture.getTextureDimensions();
                int width = mSurfaceSize.height() * bitmapRect.width() / bitmapRect.height();
                width = Math.max(width, (int) (mSurfaceSize.width() * 1.1));
                mSurfaceSize.set(0, 0, width, mSurfaceSize.height());
            }
            return new Size(mSurfaceSize.width(), mSurfaceSize.height());
        }
    }

    /**
     * With scrolling on, the parent gets a width matching the texture's aspect at the new height
     * but at least the given width, e.g. 1080x2400 with a 1440x2560 texture gives 1350; the effect
     * animator always gets the unwidened size.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        if (mEnableScroll) {
            Rect bitmapRect = mTexture.getTextureDimensions();
            int scaledWidth = bitmapRect.width() * height / bitmapRect.height();
            scaledWidth = Math.max(scaledWidth, width);
            mSurfaceSize.set(0, 0, scaledWidth, height);
            super.onSurfaceChanged(scaledWidth, height);
        } else {
            mSurfaceSize.set(0, 0, width, height);
            super.onSurfaceChanged(width, height);
        }
        mAnimator.onSurfaceChanged(width, height);
    }

    @Override
    protected Bitmap getBitmap() {
        return WallpaperServiceController.getInstance().getDesktopBitmap();
    }

    @Override
    public void onWallpaperUpdate(String wallpaperPath, int screenType) {}

    @Override
    public void onScreenTurningOn(boolean lightReveal) {
        // Both branches run on the worker handler; the reveal plays only when the controller asks
        // for it and the screen is not turning on with a light reveal, otherwise any leftover
        // reveal value is reset.
        if (mWallpaperServiceController.needDesktopDoRevealAnim() && !lightReveal) {
            mWorkerHandler.post(() -> {
                startRevealAnim(true);
            });
        } else {
            mWorkerHandler.post(() -> {
                if (getRevealValue() != 0f) {
                    resetRevealAnim(false);
                }
            });
        }
    }

    @Override
    public void finish() {
        // The flag is cleared before cancel, whose callback also restores thread priority and the
        // scenario flag if the animator was running.
        mWallpaperScaling = false;
        mScaleAnimator.cancel();
        super.finish();
    }

    @Override
    protected void setGLViewport() {
        // The custom viewport is used while zooming, for one frame after a reset, and whenever the
        // value rests at 1. It grows by ratio and shifts by half the extra size to stay centered:
        // value 0.5 gives ratio 1.1 and offset -0.05, so a 1080x2400 surface at the origin draws
        // at (-54, -120) with size 1188x2640; value 1 gives (-108, -240) with 1296x2880.
        if (mWallpaperScaling || mIsResetScale || mScaleValue == 1f) {
            mIsResetScale = false;
            float scaleValue = mScaleValue;
            float ratio = (1 - scaleValue) * SCALE_VIEWPORT_MIN + scaleValue * SCALE_VIEWPORT_MAX;
            float value = (1 - ratio) / 2f;
            GLES20.glViewport((int) (mSurfaceSize.left + value * mSurfaceSize.width()), (int) (mSurfaceSize.top + value * mSurfaceSize.height()), (int) (ratio * mSurfaceSize.width()), (int) (ratio * mSurfaceSize.height()));
        } else {
            super.setGLViewport();
        }
    }

    @Override
    public void updateMiniBitmap() {
        // Screen type 1 is the same type getAnimatorProgram uses for this renderer.
        int screenType = 1;
        updateMaskLayerStatus(mWallpaperServiceController.isWallpaperNeedMask(screenType),
                mWallpaperServiceController.getIsDarkWallpaperColor(screenType));
    }

    /**
     * Ignored while a zoom is in progress. The value is set to the start and refresh() called
     * before the animator starts, so the first frame is drawn fully enlarged; priority is raised
     * here and lowered by the end or cancel callback.
     */
    public void startScaleAnim() {
        if (mWallpaperScaling) {
            return;
        }
        if (mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
            Log.getFullLogger(mContext).warn(TAG, "startScaleAnim but isRunning, cancel restart");
        }
        setThreadPriority(true, "start");
        mScaleValue = ANIMATION_SCALE_START;
        mWallpaperScaling = true;
        refresh();
        mScaleAnimator.start();
    }

    public float getScaleValue() {
        return mScaleValue;
    }

    /**
     * Stops any zoom and jumps to fully enlarged (true) or normal (false), returning early if
     * already there; otherwise mIsResetScale makes the next setGLViewport apply the value although
     * no animation runs.
     */
    public void resetScaleAnim(boolean scale) {
        if (mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
        }
        if (mScaleValue == (scale ? ANIMATION_SCALE_START : ANIMATION_SCALE_END)) {
            return;
        }
        mScaleValue = scale ? ANIMATION_SCALE_START : ANIMATION_SCALE_END;
        mIsResetScale = true;
        refresh();
    }

    public void setEnableScroll(boolean enableScroll) {
        mEnableScroll = enableScroll;
    }

    /**
     * The current animator is kept only when its effect type is not 5 and its shader id, effect
     * type and blur setting all match the current settings; otherwise its texture is released and
     * glass animation reset, and a new program is built from the desktop bitmap in its shown end
     * state.
     */
    @Override
    public AnimatorProgram getAnimatorProgram(Context context) {
        int screenType = 1;
        int effectType = SystemSettingUtils.getWallpaperEffectType(screenType);
        int shaderId = MiuiWallpaperManagerService.getInstance().getShaderId(screenType);
        android.util.Log.d(TAG, "effectType: " + effectType + " mProgram=" + mAnimator + " this=" + this);
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        SystemSettingUtils.isScrollWithScreen();
        if (mAnimator != null) {
            int oldEffectType = mAnimator.getEffectType();
            int glassId = mAnimator.getGlassId();
            android.util.Log.d(TAG, "getAnimatorProgram: getEffectType=" + oldEffectType + "getGlassId: " + glassId + " shaderId: " + shaderId);
            if (oldEffectType != 5 && glassId == shaderId && oldEffectType == effectType && mAnimator.getIsTurnOnBlur() == controller.isEnableBlurWithGlass(screenType)) {
                android.util.Log.d(TAG, "mDesktopAnimator not changed");
                return mAnimator;
            } else {
                mAnimator.disposeTexture();
                mAnimator.resetGlassAnim();
            }
        }
        AnimatorProgram glassAnimator = controller.getAnimatorProgramByEffectId(screenType, effectType, shaderId, context, getBitmap(), null);
        glassAnimator.setIsTurnOnBlur(WallpaperServiceController.getInstance().isEnableBlurWithGlass(screenType));
        glassAnimator.setCallBack(mCallback);
        glassAnimator.setShowEndState();
        return glassAnimator;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // Same ratio and offset formulas as setGLViewport, e.g. scale 1 prints val 1.2 and offset
        // -0.1.
        float val = (1 - mScaleValue) * SCALE_VIEWPORT_MIN + mScaleValue * SCALE_VIEWPORT_MAX;
        writer.println(prefix + TAG + ": scaleRatio=" + mScaleValue + ", val=" + val + ", " +
                "offset=" + (1 - val) / 2f);
    }

    /**
     * These forwarding methods do nothing while no animator exists, and the status queries then
     * return false.
     */
    public void onScreenOrientationChanged() {
        if (mAnimator != null) {
            mAnimator.onScreenOrientationChanged();
        }
    }

    public void onSwitchScreen() {
        if (mAnimator != null) {
            mAnimator.onSwitchScreen();
        }
    }

    @Override
    public Rect getSurfaceSize(Rect desired) {
        return null;
    }

    /**
     * The one-argument Process.setThreadPriority changes the calling thread, so the raise and the
     * restore take effect only on the thread each runs on.
     */
    private void setThreadPriority(boolean urgent, String ext) {
        LogXKt.i(TAG, "setThreadPriority: urgent=" + urgent + ", " + ext);
        Process.setThreadPriority(urgent ? Process.THREAD_PRIORITY_URGENT_AUDIO : Process.THREAD_PRIORITY_DEFAULT);
    }

    public void diffEffectShowAnim() {
        if (mAnimator != null) {
            mAnimator.diffEffectShowAnim();
        }
    }

    public boolean isHideAnimatorStatus() {
        return mAnimator != null && mAnimator.isHideAnimatorStatus();
    }

    public boolean isShowAnimatorStatus() {
        return mAnimator != null && mAnimator.isShowAnimatorStatus();
    }
}
