/*
 * Drives the home-screen image wallpaper for the system flag through screen-on, screen-off,
 * keyguard and unlock transitions. It posts work to a DesktopAnimImageWallpaperRenderer on the
 * worker handler, which runs its scale, reveal and glass show/hide animations. It also keeps a
 * downscaled copy of the wallpaper and computes colors for launcher-supplied areas. Each area is
 * mapped from page space to image space using a page count derived from the launcher's offset
 * step, and the results are reported to the engine by reflection. A power-save observer, an
 * animation-rate callback and an optional fullscreen-AOD device listener update the flags that
 * decide whether animations and wallpaper zoom-out run.
 */
package com.miui.miwallpaper.wallpaperservice.impl.desktop;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.DesktopUnlockIAnimationRenderer;
import com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer;
import com.miui.miwallpaper.material.utils.MiuiWallpaperColors;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ImageWallpaperRenderer;
import com.miui.miwallpaper.server.MiuiWallpaperData;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.util.BitmapUtils;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.UniversalWallpaper;
import com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AnimRateCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

import miuix.util.Log;

/**
 * Supplies its own renderer to ImageEngineImpl through getRendererInstance, so the base drawing
 * path renders with the desktop animation renderer.
 */
public class DesktopImageEngineImpl extends ImageEngineImpl {

    /**
     * Unit square in normalized image coordinates; any mapped area not fully inside it gets a null
     * color instead of a computed one.
     */
    private static final RectF LOCAL_COLOR_BOUNDS = new RectF(0, 0, 1, 1);
    private final WindowManager mWindowManager;
    private DesktopAnimImageWallpaperRenderer mDesktopWallpaperRenderer;
    /**
     * Size of the last full wallpaper bitmap seen by updateMiniBitmap; starts at 1 so updateShift
     * never divides by zero before a bitmap arrives.
     */
    private int mImgWidth = 1;
    private int mImgHeight = 1;
    /**
     * Fraction of the image width one launcher page shows, and the fraction the image shifts per
     * page step; both are recomputed by updateShift.
     */
    private float mPageWidth = 1;
    private float mPageOffset = 1;
    /**
     * Written in onOffsetsChanged on the caller's thread and read during color computation posted
     * to the worker thread.
     */
    private volatile int mPages = 1;
    private final boolean mNoEnableScaleAnim = Build.IS_TABLET;
    private Method mNotifyLocalColorsChanged;
    /**
     * Downscaled wallpaper whose shorter side is at most 128 pixels; local colors are sampled from
     * it rather than from the full bitmap.
     */
    private Bitmap mMiniBitmap;
    /**
     * Areas waiting for the next bitmap; updateMiniBitmap computes them against the new mini
     * bitmap and then clears the list.
     */
    private final ArrayList<RectF> mLocalColorsToAdd = new ArrayList<>();
    /**
     * Every area whose colors have been reported; the ArraySet drops equal rectangles, and the
     * whole set is recomputed when the page count changes.
     */
    private final ArraySet<RectF> mColorAreas = new ArraySet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so zoom-out is reported unsupported until the animation-rate callback sees a
     * non-fast rate.
     */
    private boolean mIsFastAnim = true;
    /**
     * Wallpaper type string for the system flag; the value "gallery" turns off scrolling in
     * getEnableScroll.
     */
    private String mOriginType;
    private Method mSetShouldZoomOutWallpaper;
    private Object mSessionField;
    private Object mWindowField;
    private boolean mIsPowerSave;
    /**
     * Scale decision captured at screen-off and handed to the delayed resetScaleAnim call.
     */
    private boolean mIsScale = true;
    /**
     * Null handler, so the change is delivered on the content resolver's own thread and only
     * refreshes the cached power-save flag.
     */
    private final ContentObserver mPowerSaveObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mIsPowerSave = SystemSettingUtils.isPowerSave();
        }
    };
    /**
     * Last keyguard swipe ratio; it is the start value for the next animated ratio change and is
     * handed to the unlock animation in hideKeyguardWallpaper.
     */
    private float mSwipeRatio;
    private FullscreenAodUtil.OnDeviceStatusListener mDeviceStatusChangeListener;
    /**
     * Registers the power-save observer before reading its initial value, so a change between the
     * two steps is not lost. The unlock and desktop renderers are created before initListeners,
     * because the AOD listener posts calls to the desktop renderer.
     */
    public DesktopImageEngineImpl(Context context) {
        super(context);
        mWindowManager = context.getSystemService(WindowManager.class);
        mOriginType = mWallpaperServiceController.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        registerListener();
        initListenerValue();
        mWallpaperServiceController.setAnimRateCallback(mAnimRateCallback);
        mIAnimationWallpaperRenderer = new DesktopUnlockIAnimationRenderer(mContext);
        mDesktopWallpaperRenderer = new DesktopAnimImageWallpaperRenderer(mContext, mWorkerHandler);
        initListeners();
        mDesktopWallpaperRenderer.setEnableScroll(getEnableScroll());
        // Renderer refresh requests become frame requests on this engine, and cancel requests are
        // ignored.
        mDesktopWallpaperRenderer.setCallBack(new AnimImageWallpaperRenderer.CallBack() {
            @Override
            public void onRefresh(boolean resetFps) {
                DesktopImageEngineImpl.this.postDoFrame(resetFps);
            }

            @Override
            public void onCancelDrawFrame() {
            }
        });
    }

    @Override
    public void setEngine(WallpaperService.Engine engine) {
        super.setEngine(engine);
        // Replays the current home animation rate now that the engine exists, since
        // updateEnableWallpaperZoom does nothing while mEngine is null. The callback only acts
        // when the rate differs from mIsFastAnim.
        mAnimRateCallback.onHomeAnimRateChange(mWallpaperServiceController.homeAnimRateValue());
    }

    @Override
    protected ImageWallpaperRenderer getRendererInstance() {
        return mDesktopWallpaperRenderer;
    }

    @Override
    protected void updateMiniBitmap(Bitmap bitmap) {
        // The mask and dark-color state is pushed to the renderer even when the bitmap is null or
        // recycled and the rest is skipped.
        mDesktopWallpaperRenderer.updateMaskLayerStatus(mWallpaperServiceController.isWallpaperNeedMask(WallpaperManager.FLAG_SYSTEM),
                (mWallpaperServiceController.getIsDarkWallpaperColor(WallpaperManager.FLAG_SYSTEM)));
        if (bitmap == null || bitmap.isRecycled()) return;
        // The scale brings the shorter side down to 128. For example, 1080x2400 gives ratio
        // 128/1080 ≈ 0.1185 and a 128x284 mini bitmap; bitmaps already at 128 or smaller keep
        // ratio 1.
        float min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float ratio;
        if (min > 128) {
            ratio = (float) 128 / min;
        } else {
            ratio = 1;
        }
        mImgHeight = bitmap.getHeight();
        mImgWidth = bitmap.getWidth();

        // The previous mini bitmap is recycled before being replaced.
        BitmapUtils.recycleBitmap(mMiniBitmap);
        mMiniBitmap = Bitmap.createScaledBitmap(bitmap,
                (int) Math.max(bitmap.getWidth() * ratio, 1), (int) Math.max(bitmap.getHeight() * ratio, 1), false /* filter */);
        computeAndNotifyLocalColors(mLocalColorsToAdd, mMiniBitmap);
        mLocalColorsToAdd.clear();
    }

    @Override
    protected boolean needSupportWideColorGamut() {
        boolean isScreenWideColorGamut = SystemSettingUtils.getIsScreenWideColorGamut(mContext);
        boolean isWideColorGamutModeOn = mWallpaperServiceController.isWideColorGamutModeOn();
        boolean isWallpaperWideColor = mWallpaperServiceController.isWallpaperWideColor(getWallpaperFlag());
        Log.getFullLogger(mContext).info(TAG, "needSupportWideColorGamut, mIsScreenWideColorGamut = " + isScreenWideColorGamut +
                ", isWideColorGamutModeOn = " + isWideColorGamutModeOn + ", isWallpaperWideColor = " + isWallpaperWideColor);
        // Wide color is used only when the screen, the mode setting and the wallpaper all report
        // it.
        return isScreenWideColorGamut && isWideColorGamutModeOn && isWallpaperWideColor;
    }

    @Override
    public void onScreenTurningOn() {
        // Puts the unlock animation back at progress 0, cancelling any running one, so the next
        // swipe starts from a resting wallpaper.
        if (needDesktopUnlockAnim()) {
            mSwipeRatio = 0;
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            }
            mIAnimationWallpaperRenderer.updateAnim(0);
        }

        // Plays the reveal animation on screen-on only with reveal enabled, a non-fast rate and
        // blackout allowed; otherwise it clears any leftover reveal value on the worker thread.
        if (mWallpaperServiceController.needDesktopDoRevealAnim() && !isFastAnim() && mWallpaperServiceController.shouldDoBlackoutAnim(getWallpaperFlag())) {
            mWorkerHandler.post(() -> mDesktopWallpaperRenderer.startRevealAnim(true));
        } else {
            mWorkerHandler.post(() -> {
                if (mDesktopWallpaperRenderer.getRevealValue() != 0) {
                    mDesktopWallpaperRenderer.resetRevealAnim(false);
                }
            });
        }
        // Argument -1 passes the animdelay check, which excludes only 4. Keyguard lock is checked
        // again inside the posted task, so the hide state is restored only if the device is still
        // locked when it runs.
        if (needDesktopWallpaperGlassShowAnim(-1) && mDesktopWallpaperRenderer.isShowAnimatorStatus()) {
            mWorkerHandler.post(() -> {
                if (mWallpaperServiceController.isKeyguardLocked()) {
                    mDesktopWallpaperRenderer.resetAnimatorHideStatus();
                    postDoFrame(false);
                }
            });
        }
    }

    @Override
    public void onScreenTurningOff() {
        // The scale reset runs immediately on OS2 and later, and 250 ms later otherwise, with the
        // decision taken at screen-off time.
        mIsScale = !noNeedScaleAnim();
        mWorkerHandler.postDelayed(() -> mDesktopWallpaperRenderer.resetScaleAnim(mIsScale), SystemBuildUtil.isOs2AtLeast() ? 0 : 250);
        if (mWallpaperServiceController.needDesktopDoRevealAnim() && !isFastAnim()
                && mWallpaperServiceController.shouldDoBlackoutAnim(getWallpaperFlag())) {
            mWorkerHandler.post(() -> mDesktopWallpaperRenderer.startRevealAnim(false));
        }

        // With fullscreen AOD, a shown glass state is put back to hidden, with pending frames
        // stopped before a new one is posted; without it, a hidden state is put back to shown.
        if (needDesktopWallpaperGlassShowAnim(-1) && FullscreenAodUtil.isFullscreenAodOn()) {
            if (mDesktopWallpaperRenderer.isShowAnimatorStatus()) {
                mWorkerHandler.post(() -> {
                    mDesktopWallpaperRenderer.resetAnimatorHideStatus();
                    stopDoFrame();
                    postDoFrame(false);
                });
            }
        } else if (mDesktopWallpaperRenderer.isHideAnimatorStatus()) {
            mWorkerHandler.post(() -> {
                mDesktopWallpaperRenderer.resetAnimatorShowStatus();
                postDoFrame(false);
            });
        }
    }

    @Override
    public void hideKeyguardWallpaper() {
        // Skipped whenever noNeedScaleAnim finds any reason to suppress scaling; the reveal value
        // is cleared either way.
        if (!noNeedScaleAnim()) {
            mWorkerHandler.post(() -> mDesktopWallpaperRenderer.startScaleAnim());
        }

        mWorkerHandler.post(() -> {
            if (mDesktopWallpaperRenderer.getRevealValue() != 0) {
                mDesktopWallpaperRenderer.resetRevealAnim(false);
            }
        });
    }

    @Override
    public void showWallpaperUnlockAnim() {
        // Without a scale animation, the reveal is cleared and the controller is told to hide the
        // keyguard wallpaper directly instead of animating.
        if (noNeedScaleAnim()) {
            mWorkerHandler.post(() -> {
                if (mDesktopWallpaperRenderer.getRevealValue() != 0) {
                    mDesktopWallpaperRenderer.resetRevealAnim(false);
                }
            });
            Log.getFullLogger(mContext).info(TAG, "no need showWallpaperUnlockAnim, hide keyguard wallpaper");
            mWallpaperServiceController.hideKeyguardWallpaper();
            return;
        }
        mWorkerHandler.post(() -> mDesktopWallpaperRenderer.startScaleAnim());
    }

    @Override
    public void updateKeyguardWallpaperRatio(float swipeRatio, long keyguardRationDuration) {
        // When the unlock animation is not used or super save mode is on, the animation parameters
        // are reset and the ratio is not recorded.
        if (!needDesktopUnlockAnim() || mWallpaperServiceController.isSuperSaveModeOn()) {
            mIAnimationWallpaperRenderer.resetAnimParams();
            return;
        }
        // Ratio updates are ignored while the unlock animation runs. A zero duration applies the
        // ratio at once; otherwise the animator tweens from the previous ratio with deceleration.
        if (!mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            if (keyguardRationDuration == 0) {
                mIAnimationWallpaperRenderer.updateAnim(swipeRatio);
            } else {
                mKeyguardRationAnimator.setDuration(keyguardRationDuration);
                mKeyguardRationAnimator.setInterpolator(new DecelerateInterpolator());
                mKeyguardRationAnimator.setFloatValues(mSwipeRatio, swipeRatio);
                // Old update listeners are removed first so repeated calls on the shared animator
                // do not stack duplicate updates.
                mKeyguardRationAnimator.removeAllUpdateListeners();
                mKeyguardRationAnimator.addUpdateListener(animator ->
                        mIAnimationWallpaperRenderer.updateAnim((Float) animator.getAnimatedValue()));
                mKeyguardRationAnimator.start();
            }
            // Recorded for both the immediate and the animated path, so the next call starts from
            // this ratio.
            mSwipeRatio = swipeRatio;
            Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio, mSwipeRatio = " + mSwipeRatio);
        }
    }

    @Override
    public void hideKeyguardWallpaper(boolean animated, int animdelay_type) {
        // Type 4 fails the glass check; in that case a renderer still in the hidden state is
        // returned to the shown state instead.
        if (needDesktopWallpaperGlassShowAnim(animdelay_type)) {
            mWorkerHandler.post(() -> mDesktopWallpaperRenderer.diffEffectShowAnim());
        } else if (mDesktopWallpaperRenderer.isHideAnimatorStatus()) {
            mWorkerHandler.post(() -> {
                mDesktopWallpaperRenderer.resetAnimatorShowStatus();
                postDoFrame(false);
            });
        }
        if (animated) {
            // Assumes mEngine is a UniversalWallpaper.UniversalEngine; the surface is shown before
            // the unlock animation starts from the recorded swipe ratio.
            WallpaperUtils.showWallpaperSC(true, ((UniversalWallpaper.UniversalEngine) mEngine).getSurfaceControl());
            mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
            mIAnimationWallpaperRenderer.startAnim(animdelay_type);
            Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
        } else {
            // Without animation, the ratio is reset to 0 through the normal path, which skips the
            // reset while an unlock animation runs.
            updateKeyguardWallpaperRatio(0, 0);
        }

        if (noNeedScaleAnim()) {
            mWorkerHandler.post(() -> {
                if (mDesktopWallpaperRenderer.getRevealValue() != 0) {
                    mDesktopWallpaperRenderer.resetRevealAnim(false);
                }
            });
            Log.getFullLogger(mContext).info(TAG, "no need showWallpaperUnlockAnim, hide keyguard wallpaper");
            return;
        }

        mWorkerHandler.post(() -> {
            // mIsScale is cleared on the worker thread, in order with the scale animation it
            // precedes.
            mIsScale = false;
            mDesktopWallpaperRenderer.startScaleAnim();
        });
    }

    @Override
    public void showKeyguardWallpaper(boolean animated, int animDelayType) {
        // Acts only for a same-image wallpaper, shown without animation and with delay type 3;
        // every other case returns untouched.
        if (!mWallpaperServiceController.isSameImageWallpaper() || animated || animDelayType != 3) {
            return;
        }
        mWorkerHandler.post(() -> {
            mDesktopWallpaperRenderer.resetRevealAnim(false);
        });
    }

    /**
     * Any one condition suppresses scaling: tablet, power save, scroll-with-screen, a controller
     * veto, fullscreen AOD, the doodle template case, or a positive wallpaper effect type.
     */
    private boolean noNeedScaleAnim() {
        return mNoEnableScaleAnim || mIsPowerSave || SystemSettingUtils.isScrollWithScreen() || mWallpaperServiceController.noNeedDesktopWallpaperScaleAnim()
                || FullscreenAodUtil.isFullscreenAodOn() || isDoodleTemplateNoNeedScale() || SystemSettingUtils.getWallpaperEffectType(getWallpaperFlag()) > 0;
    }

    /**
     * True only in doodle follow-all mode with an image keyguard, when both the system and the
     * lock wallpaper data exist and name the same specific pending package.
     */
    private boolean isDoodleTemplateNoNeedScale() {
        if (SystemSettingUtils.isDoodleAndFollowAll(mContext)
                && mWallpaperServiceController.isImageKeyguard()) {
            MiuiWallpaperManagerService service = MiuiWallpaperManagerService.getInstance();
            MiuiWallpaperData wallpaperDataSystem = service.getMiuiWallpaperData(WallpaperManager.FLAG_SYSTEM);
            MiuiWallpaperData wallpaperDataLock = service.getMiuiWallpaperData(WallpaperManager.FLAG_LOCK);
            return wallpaperDataSystem != null && wallpaperDataLock != null
                    && "com.miui.aod".equals(wallpaperDataSystem.getPendingPackage())
                    && "com.miui.aod".equals((wallpaperDataLock.getPendingPackage()));
        }

        return false;
    }

    @Override
    public Rect getSurfaceSize(Rect defaultValue) {
        // Without a desktop renderer the base size is used; otherwise the size the renderer
        // reports is used, ignoring defaultValue.
        if (mDesktopWallpaperRenderer == null) return super.getSurfaceSize(defaultValue);
        Size defaultSize = mDesktopWallpaperRenderer.reportSurfaceSize();
        return new Rect(0, 0, defaultSize.getWidth(), defaultSize.getHeight());
    }

    @Override
    public void onWallpaperUpdate(String type, int which) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate: type = " + type + ", which = " + which);
        // All of this runs on the worker thread. If the renderer's wanted size differs from the
        // current surface frame, a fixed size of at least 128 per side is requested; a frame is
        // posted here only when that request returns false, or when the sizes already match.
        mWorkerHandler.post(() -> {
            mOriginType = type;
            mNeedRedraw = true;
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Rect rect = surfaceHolder.getSurfaceFrame();
            mDesktopWallpaperRenderer.setEnableScroll(getEnableScroll());
            Size defaultSize = mDesktopWallpaperRenderer.reportSurfaceSize();
            int sw = defaultSize.getWidth();
            int sh = defaultSize.getHeight();
            if (sw != rect.width() || sh != rect.height()) {
                final int surfaceWidth = Math.max(128, sw);
                final int surfaceHeight = Math.max(128, sh);
                Log.getFullLogger(mContext).info(TAG, "update wallpaper image rect width = " + surfaceWidth + ", height = " + surfaceHeight);
                if (!mWallpaperServiceController.setFixedSize(surfaceHolder, surfaceWidth, surfaceHeight)) {
                    postDoFrame();
                }
            } else {
                postDoFrame();
            }
        });
    }

    @Override
    protected void onSwitchScreen() {
        if (mDesktopWallpaperRenderer != null) {
            mDesktopWallpaperRenderer.onSwitchScreen();
        }
    }

    @Override
    protected void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();
        if (mDesktopWallpaperRenderer != null) {
            mDesktopWallpaperRenderer.onScreenOrientationChanged();
        }
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        // The page count comes from the offset step. For example, a step of 0.25 gives 1 + 4 = 5
        // pages and a step of 1 gives 2; a step of 0 or less, or above 1, means a single page.
        int pages;
        if (xOffsetStep <= 0 || xOffsetStep > 1) {
            pages = 1;
        } else {
            pages = 1 + Math.round(1f / xOffsetStep);
        }
        // mPages is updated even without a mini bitmap, so the next computation uses it.
        // Recomputation runs on the worker thread over a copy of the recorded areas.
        if (pages == mPages) return;
        mPages = pages;
        if (mMiniBitmap == null || mMiniBitmap.isRecycled()) return;
        updateShift();
        mWorkerHandler.post(() -> computeAndNotifyLocalColors(new ArrayList<>(mColorAreas), mMiniBitmap));
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> resetLastWallpaper) {
        // The mini bitmap reference is dropped before the base teardown runs; it is not recycled
        // here.
        mMiniBitmap = null;
        super.onEngineDestroyed(resetLastWallpaper);
        if (mDeviceStatusChangeListener != null) {
            FullscreenAodUtil.getInstance().removeDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterListener();
        // Zoom-out is turned off while mEngine may still be set; the call returns early once it is
        // null.
        updateEnableWallpaperZoom(false);
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean supportsZoomOutWallpaper() {
        // Uses the same device and rate conditions that the animation-rate callback uses to enable
        // zoom.
        return SystemBuildUtil.normalDeviceAtLeast() && !SystemBuildUtil.IS_SPECIAL_DEVICE_USING_LOW_LEVEL_ANIM
                && !isFastAnim();
    }

    public boolean isFastAnim() {
        return mIsFastAnim;
    }

    protected boolean getEnableScroll() {
        // Gallery wallpapers never scroll; every other type follows the scroll-with-screen
        // setting.
        if (TextUtils.equals(mOriginType, "gallery")) {
            return false;
        } else {
            return SystemSettingUtils.isScrollWithScreen();
        }
    }

    /**
     * compute local wallpaper colors and notify the engine
     *
     * @param areas  the area to compute
     * @param bitmap the scaled bitmap of wallpaper
     */
    private void computeAndNotifyLocalColors(List<RectF> areas, Bitmap bitmap) {
        // The areas are recorded before the engine check, so a later page change recomputes them
        // even if nothing was reported now. The colors list matches the areas index for index.
        List<WallpaperColors> colors = getLocalWallpaperColors(areas, bitmap);
        mColorAreas.addAll(areas);
        try {
            if (mEngine == null) {
                return;
            }
            // The reflective method lookup is cached after the first success; any failure in
            // lookup or invoke is logged and swallowed.
            if (mNotifyLocalColorsChanged == null) {
                mNotifyLocalColorsChanged =
                        WallpaperService.Engine.class.getMethod(
                                "notifyLocalColorsChanged", List.class, List.class);
            }
            mNotifyLocalColorsChanged.invoke(mEngine, areas, colors);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "reflect notifyLocalColorsChanged fail", e);
        }
    }

    private void updateShift() {
        // updateShift measures the current window width against the image width. For example, 1080
        // px on a 2160 px image gives a page width of 0.5, and with 5 pages an offset of 0.5/4 =
        // 0.125. An image narrower than the window clamps the page width to 1, so the offset is 0.
        if (mImgHeight == 0) {
            mPageOffset = 0;
            mPageWidth = 1;
        } else {
            int width = mWindowManager.getCurrentWindowMetrics().getBounds().width();
            float factor = mImgWidth > 0 ? (float) width / (float) mImgWidth : 1;
            mPageWidth = Math.min(factor, 1f);
            mPageOffset = (1 - mPageWidth) / (mPages - 1);
        }
    }

    private List<WallpaperColors> getLocalWallpaperColors(List<RectF> areas, Bitmap bitmap) {
        List<WallpaperColors> colors = new ArrayList<>(areas.size());
        // The shift is recomputed on every call, so the current window width and page count are
        // used.
        updateShift();
        for (int i = 0; i < areas.size(); i++) {
            RectF imgRect = pageToImgRect(areas.get(i));
            if (!LOCAL_COLOR_BOUNDS.contains(imgRect)) {
                colors.add(null);
                continue;
            }

            // Floor on the left and top edges and ceil on the right and bottom edges include
            // partly covered pixels. For example, 0.375 to 0.625 on a 128-wide bitmap gives
            // columns 48 to 80.
            Rect imageArea = new Rect((int) Math.floor(imgRect.left * bitmap.getWidth()),
                    (int) Math.floor(imgRect.top * bitmap.getHeight()),
                    (int) Math.ceil(imgRect.right * bitmap.getWidth()),
                    (int) Math.ceil(imgRect.bottom * bitmap.getHeight()));

            if (imageArea.isEmpty()) {
                colors.add(null);
                continue;
            }

            Bitmap area = Bitmap.createBitmap(bitmap, imageArea.left,
                    imageArea.top, imageArea.width(), imageArea.height());
            WallpaperColors color;
            // The color generator is chosen by OS version.
            color = SystemBuildUtil.isOsMiuiVersion1AtLeast() ? MiuiWallpaperColors.generateWallpaperColors(area) : WallpaperColors.fromBitmap(area);
            // Bitmap.createBitmap can return the source itself when the area covers the whole
            // bitmap, so this check keeps the mini bitmap from being recycled.
            if (bitmap != area) {
                BitmapUtils.recycleBitmap(area);
            }

            colors.add(color);
        }
        return colors;
    }

    private RectF pageToImgRect(RectF area) {
        // Each area edge is taken relative to its page and mapped into that page's image window.
        // With 5 pages, area 0.45–0.55 has local edges 0.25 and 0.75 on page 2; with page width
        // 0.5 and offset 0.125 it maps to 0.375–0.625.
        float pageWidth = 1f / mPages;
        float localLeft = area.left % pageWidth / pageWidth;
        float localRight = area.right % pageWidth / pageWidth;
        int pageNum = (int) Math.floor(area.centerX() / pageWidth);
        RectF imgRect = new RectF();
        imgRect.bottom = area.bottom;
        imgRect.top = area.top;
        imgRect.left = constrain(localLeft * mPageWidth + pageNum * mPageOffset);
        imgRect.right = constrain(localRight * mPageWidth + pageNum * mPageOffset);
        // When the right edge wraps past a page boundary under the modulo, the result would be
        // inverted, so the full image width is used instead.
        if (imgRect.left > imgRect.right) {
            imgRect.left = 0;
            imgRect.right = 1;
        }
        return imgRect;
    }

    private float constrain(float amount) {
        // Clamps to the range 0 to 1.
        return amount < 0 ? 0 : Math.min(amount, 1);
    }

    private final AnimRateCallback mAnimRateCallback = new AnimRateCallback() {
        @Override
        public void onHomeAnimRateChange(int fastAnimType) {

            // Only the fast rate constant counts as fast, and nothing happens unless the flag
            // actually changes.
            boolean newValue = fastAnimType == SystemSettingUtils.HOME_ANIM_RATE_FAST;
            if (mIsFastAnim == newValue) {
                return;
            }
            mIsFastAnim = newValue;
            /*
             * Zoom out the wallpaper only when the home animation is not fast and the device
             * performance is enough
             */
            updateEnableWallpaperZoom(!mIsFastAnim &&
                    SystemBuildUtil.normalDeviceAtLeast() && !SystemBuildUtil.IS_SPECIAL_DEVICE_USING_LOW_LEVEL_ANIM);
        }
    };

    private void initListenerValue() {
        // Reads the initial power-save state by calling the observer directly once.
        mPowerSaveObserver.onChange(false);
    }

    private void registerListener() {
        // Watches one system setting key, without descendant URIs.
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("POWER_SAVE_MODE_OPEN"), false, mPowerSaveObserver);
    }

    private void unregisterListener() {
        mContext.getContentResolver().unregisterContentObserver(mPowerSaveObserver);
        // Also detaches the animation-rate callback from the controller, so it no longer reaches
        // this engine after destroy.
        mWallpaperServiceController.setAnimRateCallback(null);
    }

    /**
     * The session, window and method come from the engine's hidden fields by reflection and are
     * cached after the first lookup. Any reflection or invoke failure is logged and leaves zoom
     * unchanged.
     */
    private void updateEnableWallpaperZoom(boolean enable) {
        if (mEngine == null) return;
        try {
            if (mSessionField == null) {
                Field sessionField = WallpaperService.Engine.class.getDeclaredField("mSession");
                sessionField.setAccessible(true);
                mSessionField = sessionField.get(mEngine);
            }
            if (mWindowField == null) {
                Field windowField = WallpaperService.Engine.class.getDeclaredField("mWindow");
                windowField.setAccessible(true);
                mWindowField = windowField.get(mEngine);
            }
            if (mSetShouldZoomOutWallpaper == null) {
                mSetShouldZoomOutWallpaper = mSessionField.getClass().getDeclaredMethod("setShouldZoomOutWallpaper",
                        new Class[]{IBinder.class, boolean.class});
                mSetShouldZoomOutWallpaper.setAccessible(true);
            }
            mSetShouldZoomOutWallpaper.invoke(mSessionField, mWindowField, enable);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "updateEnableWallpaperZoom fail", e);
        }
    }

    private boolean needDesktopUnlockAnim() {
        // The unlock animation applies when any of the three controller conditions holds.
        return mWallpaperServiceController.canBeSameLayerExceptSerialEffect() || mWallpaperServiceController.noKeyguard() || mWallpaperServiceController.isGalleryWallpaper();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        super.dump(prefix, fd, out, args);
        out.println("mIsFastAnim = " + mIsFastAnim);
        out.println("mNoEnableScaleAnim(Pad) = " + mNoEnableScaleAnim);
        out.println("mIsPowerSave = " + mIsPowerSave);
        out.println("mIsScrollWithScreen = " + SystemSettingUtils.isScrollWithScreen());
        if (mDesktopWallpaperRenderer != null) {
            mDesktopWallpaperRenderer.dump(prefix, fd, out, args);
        }
    }

    @Override
    public boolean needResponseConfigChange() {
        return WallpaperUtils.needResponseConfigChange();
    }

    @Override
    public void onSameImageWallpaperUpdate(boolean isKeyguard, boolean fromKeyguard) {
        // Acts only while locked, for a keyguard-side update that did not come from the keyguard;
        // it either resets scale without animation or redraws.
        if (mWallpaperServiceController.isKeyguardLocked() && !fromKeyguard && isKeyguard) {
            if (noNeedScaleAnim() && mDesktopWallpaperRenderer != null) {
                mWorkerHandler.post(() -> mDesktopWallpaperRenderer.resetScaleAnim(false));
            } else {
                postDoFrame();
            }
        }
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_SYSTEM;
    }

    public boolean needDesktopWallpaperGlassShowAnim(int animdelay_type) {
        String type = mWallpaperServiceController.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        // The video check uses the lock wallpaper type, while the image check uses the system
        // type; both must pass on a glass-capable device with a delay type other than 4.
        boolean isVideo = WallpaperTypeUtils.isVideoResourceType(mWallpaperServiceController.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK));
        return SystemSettingUtils.isDeviceSupportGlassAnim() && !isVideo && WallpaperTypeUtils.isImageType(type)
                && animdelay_type != 4;
    }

    private void initListeners() {
        // The listener is created only on devices that can do fullscreen AOD. Status 1 with
        // fullscreen AOD on puts the renderer back in its shown state and redraws, and
        // onEngineDestroyed removes the listener.
        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            mDeviceStatusChangeListener = status -> {
                if (FullscreenAodUtil.isFullscreenAodOn() && status == 1) {
                    mWorkerHandler.post(() -> {
                        mDesktopWallpaperRenderer.resetAnimatorShowStatus();
                        postDoFrame(false);
                    });
                }
            };
            FullscreenAodUtil.getInstance().registerDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

}
