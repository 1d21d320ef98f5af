/*
 * Drives the lock-screen image wallpaper. It owns a keyguard image renderer whose refresh and
 * cancel callbacks feed the engine's frame loop. It controls visibility mainly through an alpha
 * value held by an AlphaCallback that is set from outside. Screen on and off events choose between
 * reveal animations (posted to the worker handler), glass animations and alpha changes, depending
 * on lock state, super save mode, fast animation and AOD settings. Keyguard swipes feed a ratio
 * into the unlock animation renderer, and hideKeyguardWallpaper chooses between that animation and
 * an immediate alpha of 0. When full-screen AOD is possible, a device-status listener is
 * registered at construction and removed in onEngineDestroyed.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.animation.DecelerateInterpolator;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.container.openGL.KeyguardAnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import java.lang.reflect.InvocationTargetException;

import miuix.util.Log;

public class KeyguardImageEngineImpl extends ImageEngineImpl implements KeyguardEngineService {

    /**
     * Also returned by getRendererInstance, so the base class draws through this same instance.
     */
    private KeyguardAnimImageWallpaperRenderer mKeyguardWallpaperRenderer;
    /**
     * Null until setAlphaCallback is called. While it is null, getAlpha reports 0 and alpha
     * updates are dropped.
     */
    private AlphaCallback mAlphaCallback;
    private FullscreenAodUtil.OnDeviceStatusListener mDeviceStatusChangeListener;

    public KeyguardImageEngineImpl(Context context) {
        super(context);
        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(mContext);
        // Runs before the image renderer is assigned, so the listener it registers may fire while
        // that field is still null.
        initListeners();
        mKeyguardWallpaperRenderer = new KeyguardAnimImageWallpaperRenderer(mContext);
        // Routes renderer requests to the engine's frame loop: a refresh schedules a frame (with
        // or without forced redraw), and a cancel stops it.
        mKeyguardWallpaperRenderer.setCallBack(new AnimImageWallpaperRenderer.CallBack() {
            @Override
            public void onRefresh(boolean needRedraw) {
                postDoFrame(needRedraw);
            }

            @Override
            public void onCancelDrawFrame() {
                stopDoFrame();
            }
        });
    }

    @Override
    public void setAlphaCallback(AlphaCallback alphaCallback) {
        mAlphaCallback = alphaCallback;
    }

    @Override
    public boolean needShowKeyguardWhenCreate() {
        return mWallpaperServiceController.needShowImageKeyguardWhenCreate();
    }

    @Override
    public void setZoomOut(Object rootSurface) {
        // Zoom-out is requested only with full-screen AOD on, which matches
        // supportsZoomOutWallpaper. The WallpaperManager method is called by reflection with the
        // root surface token and four float arguments. If lookup or invocation fails, the error is
        // logged and nothing else happens.
        if (FullscreenAodUtil.isFullscreenAodOn()) {
            WallpaperManager wallpaperManager = (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
            try {
                ReflectUtil.callObjectMethod2(wallpaperManager,
                        "setWallpaperZoomOut", new Class[]{IBinder.class, float.class, float.class, float.class, float.class}, rootSurface, 0.75f, 1.2f, 0.5f, 0.4f);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.getFullLogger(mContext).error(TAG, "setWallpaperZoomOut fail, the lock screen may have ghosting!", e);
            }
        }
    }

    @Override
    protected void onSwitchScreen() {
        mKeyguardWallpaperRenderer.mAnimator.onSwitchScreen();
    }

    @Override
    protected void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();
        mKeyguardWallpaperRenderer.mAnimator.onScreenOrientationChanged();
    }

    @Override
    public void onScreenTurningOn() {
        boolean isSuperSaveModeOn = mWallpaperServiceController.isSuperSaveModeOn();
        // Restores full alpha on screen-on only when alpha is not already 1, super save is off,
        // the keyguard is locked and the controller asks for it. A running unlock animation is
        // cancelled instead of having alpha set directly.
        if (getAlpha() != 1f && !isSuperSaveModeOn && mWallpaperServiceController.isKeyguardLocked() && mWallpaperServiceController.needImageKeyguardUpdateAlpha()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOn update alpha 1");
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1f);
            }
        }
        // Super save mode skips all reveal and glass animation work.
        if (isSuperSaveModeOn) {
            return;
        }

        // When locked, fully visible, not in fast animation and with a blackout animation wanted,
        // the reveal animation runs on the worker thread. Otherwise any leftover reveal value is
        // reset.
        if (isKeyguardLocked() && getAlpha() == 1.0f && !mWallpaperServiceController.isFastAnim() && mWallpaperServiceController.shouldDoBlackoutAnim(getWallpaperFlag())) {
            mWorkerHandler.post(() -> {
                mKeyguardWallpaperRenderer.startRevealAnim(true);
            });
        } else if (mKeyguardWallpaperRenderer.getRevealValue() != 0f) {
            mWorkerHandler.post(() -> {
                mKeyguardWallpaperRenderer.resetRevealAnim(false);
            });
        }

        // Either starts the glass animation or, if the renderer was left in its hidden animator
        // state, restores it and requests a frame without forced redraw.
        if (mWallpaperServiceController.shouldDoGlassAnim()) {
            mKeyguardWallpaperRenderer.startGlassAnim();
        } else if (mKeyguardWallpaperRenderer.isHideAnimatorStatus()) {
            mKeyguardWallpaperRenderer.resetAnimatorShowStatus();
            postDoFrame(false);
        }
    }

    @Override
    public void onScreenTurningOff() {
        if (mWallpaperServiceController.isSuperSaveModeOn()) {
            return;
        }
        boolean isKeyguardLocked = isKeyguardLocked();
        // Without fast animation and with full-screen AOD off, a locked, fully visible wallpaper
        // starts the reveal with false, and an unlocked one at alpha 0 is reset with true. With
        // fast animation, the reveal is reset only when isNoneOrDepth rejects the effect type and
        // linkage AOD is on.
        if (!mWallpaperServiceController.isFastAnim()) {
            if (!FullscreenAodUtil.isFullscreenAodOn()) {
                if (isKeyguardLocked && getAlpha() == 1.0f && mWallpaperServiceController.shouldDoBlackoutAnim(getWallpaperFlag())) {
                    mWorkerHandler.post(() -> {
                        mKeyguardWallpaperRenderer.startRevealAnim(false);
                    });
                } else if (!isKeyguardLocked && getAlpha() == 0f) {
                    mWorkerHandler.post(() -> {
                        mKeyguardWallpaperRenderer.resetRevealAnim(true);
                    });
                }
            }
        } else if (!mWallpaperServiceController.isNoneOrDepth(SystemSettingUtils.getWallpaperEffectType(getWallpaperFlag())) && SystemSettingUtils.isLinkAgeAOD()) {
            mWorkerHandler.post(() -> {
                mKeyguardWallpaperRenderer.resetRevealAnim(true);
            });
        }

        // Drops swipe progress and cancels any unlock animation, so the next swipe starts from 0.
        mSwipeRatio = 0f;
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mIAnimationWallpaperRenderer.cancelAnim();
        }

        // Hides the lock wallpaper while AOD uses a super wallpaper.
        if (getAlpha() == 1.0f && mWallpaperServiceController.isAodUsingSuperWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "onScreenTurningOff update alpha 0");
            updateAlpha(0f);
        }

        // Full-screen AOD has its own glass animation; otherwise the glass animation is reset when
        // it is in use.
        if (FullscreenAodUtil.isFullscreenAodOn()) {
            mKeyguardWallpaperRenderer.mAnimator.startGlassFSAodAnim();
        } else if (mWallpaperServiceController.shouldDoGlassAnim()) {
            resetGlassAnim();
        }
    }

    @Override
    public void showKeyguardWallpaper() {
        // Alpha goes to 1 only when the controller asks for it, super save is off, and AOD is not
        // using a super wallpaper. A running unlock animation is cancelled rather than overridden.
        if (mWallpaperServiceController.needImageKeyguardUpdateAlpha()
                && !mWallpaperServiceController.isSuperSaveModeOn()
                && !mWallpaperServiceController.isAodUsingSuperWallpaper()) {
            Log.getFullLogger(mContext).info(TAG, "showKeyguardWallpaper update alpha 1");
            if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
                mIAnimationWallpaperRenderer.cancelAnim();
            } else {
                updateAlpha(1f);
            }
        } else {
            Log.getFullLogger(mContext).warn(TAG, "showKeyguardWallpaper no update alpha 1, return");
        }
    }

    @Override
    public void showKeyguardWallpaper(boolean cancel, int animDirection) {
        // A show that is not cancelled and uses direction 3 also clears the reveal value on the
        // worker thread.
        if (!cancel && animDirection == 3) {
            mWorkerHandler.post(() -> {
                mKeyguardWallpaperRenderer.resetRevealAnim(false);
            });
        }
        showKeyguardWallpaper();
    }

    @Override
    public void updateKeyguardWallpaperRatio(float ratio, long time) {
        // Ratio updates are skipped when lock and home images are the same, and also while the
        // unlock animation runs.
        if (mWallpaperServiceController.isSameImageWallpaper()) {
            return;
        }
        if (mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            return;
        }

        // A nonzero time animates from the last ratio with deceleration, while zero applies the
        // ratio at once. mSwipeRatio is set to the target either way.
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
        mSwipeRatio = ratio;
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperRatio" + " , mSwipeRatio = " + mSwipeRatio);
    }

    @Override
    public void hideKeyguardWallpaper() {
        Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper update alpha 0");
        updateAlpha(0f);
    }

    @Override
    public void hideKeyguardWallpaper(boolean doAnim, int animDirection) {
        // The glass animation is reset before any hide path runs.
        if (mWallpaperServiceController.shouldDoGlassAnim()) {
            mKeyguardWallpaperRenderer.resetGlassAnim();
        }

        // With different images, the wallpaper either animates from the last swipe ratio or drops
        // alpha and ratio to 0 at once. With the same image that isChangedImageByMiui reports
        // unchanged, the unlock animation runs in direction 1. Otherwise alpha simply goes to 0.
        if (!mWallpaperServiceController.isSameImageWallpaper()) {
            if (doAnim) {
                mIAnimationWallpaperRenderer.setRatioValue(mSwipeRatio);
                mIAnimationWallpaperRenderer.startAnim(animDirection);
                Log.getFullLogger(mContext).info(TAG, "hideKeyguardWallpaper do anim ,mSwipeRatio = " + mSwipeRatio);
            } else {
                updateAlpha(0f);
                updateKeyguardWallpaperRatio(0, 0);
            }
        } else if (!mWallpaperServiceController.isChangedImageByMiui(getWallpaperFlag())) {
            mIAnimationWallpaperRenderer.startAnim(1);
        } else {
            updateAlpha(0f);
        }
    }

    @Override
    public void onSuperSaveBatteryModeChange(boolean isSuperSaveModeOn) {
        if (isSuperSaveModeOn) {
            Log.getFullLogger(mContext).info(TAG, "onSuperSaveBatteryModeChange on");
        } else {
            // Turning super save off sets alpha to 1 when locked and 0 when unlocked; the int is
            // widened to float.
            int alpha = isKeyguardLocked() ? 1 : 0;
            Log.getFullLogger(mContext).info(TAG, "onSuperSaveBatteryModeChange off update alpha " + alpha);
            updateAlpha(alpha);
        }
    }

    @Override
    public void onWallpaperUpdate(String type, int which) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperUpdate, type = " + type + ", which = " + which + ", isSame=" + mWallpaperServiceController.isSameImageWallpaper());
        // While an unlock animation runs, the update is only flagged on the renderer. Otherwise a
        // forced reload and redraw are scheduled now.
        if (!mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            mWallpaperServiceController.setKeyguardForceReload(true);
            mNeedRedraw = true;
            postDoFrame();
        } else {
            mIAnimationWallpaperRenderer.setWallpaperUpdate(true);
        }
    }

    @Override
    public int getWallpaperFlag() {
        return WallpaperManager.FLAG_LOCK;
    }

    @Override
    protected ImageWallpaperRenderer getRendererInstance() {
        return mKeyguardWallpaperRenderer;
    }

    @Override
    protected void updateMiniBitmap(Bitmap bitmap) {
        Log.d(TAG, "which = " + WallpaperManager.FLAG_LOCK + ", isDark = " + mWallpaperServiceController.getIsDarkWallpaperColor(WallpaperManager.FLAG_LOCK));
        // Refreshes the mask layer from the lock wallpaper's mask and dark-colour flags.
        mKeyguardWallpaperRenderer.updateMaskLayerStatus(mWallpaperServiceController.isWallpaperNeedMask(WallpaperManager.FLAG_LOCK), mWallpaperServiceController.getIsDarkWallpaperColor(WallpaperManager.FLAG_LOCK));
    }

    @Override
    protected boolean needSupportWideColorGamut() {
        boolean screenWidColorGamut = SystemSettingUtils.getIsScreenWideColorGamut(mContext);
        boolean wideColorGamutModeOn = mWallpaperServiceController.isWideColorGamutModeOn();
        boolean wideColorGamutWallpaper = mWallpaperServiceController.isWallpaperWideColor(getWallpaperFlag());
        Log.getFullLogger(mContext).info(TAG, "needSupportWideColorGamut" + ", mIsScreenWideColorGamut = " + screenWidColorGamut
                + ", isWideColorGamutModeOn = " + wideColorGamutModeOn + ", isWallpaperWideColor = " + wideColorGamutWallpaper);
        // Wide colour gamut needs all three: a wide-gamut screen, the mode switched on, and a
        // wide-colour lock wallpaper.
        return screenWidColorGamut && wideColorGamutModeOn && wideColorGamutWallpaper;
    }

    @Override
    public void updateAlphaByWindowParam(float alpha) {
        updateAlpha(alpha);
    }

    @Override
    public void updateAlphaBySC(float alpha) {
        updateWPAlphaBySC(alpha);
    }

    /**
     * With no callback, alpha reads as 0, so checks for alpha 1 fail and checks for alpha 0 pass.
     */
    public float getAlpha() {
        if (mAlphaCallback != null) {
            return mAlphaCallback.getAlpha();
        }
        return 0f;
    }

    /**
     * Every request is logged, but it is applied through the window parameters only when a
     * callback is set.
     */
    public void updateAlpha(float alpha) {
        Log.getFullLogger(mContext).info(TAG, "updateAlpha keyguard wallpaper alpha = " + alpha);
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaByWindowParam(alpha);
        }
    }

    public void updateWPAlphaBySC(float alpha) {
        if (mAlphaCallback != null) {
            mAlphaCallback.updateAlphaBySC(alpha);
        }
    }

    @Override
    public boolean supportsZoomOutWallpaper() {
        return FullscreenAodUtil.isFullscreenAodOn();
    }

    private boolean isKeyguardLocked() {
        return mWallpaperServiceController.isKeyguardLocked();
    }

    @Override
    public void onSameImageWallpaperUpdate(boolean isSame, boolean force) {
        if (!mIAnimationWallpaperRenderer.getIsDoingAnim()) {
            // When no unlock animation runs, alpha follows needShowKeyguardWhenCreate: 1 to show,
            // 0 to hide. The isSame and force arguments do not change the result.
            updateAlpha(needShowKeyguardWhenCreate() ? 1f : 0f);
        }
    }

    @Override
    public void onEngineDestroyed(Consumer<Boolean> callback) {
        super.onEngineDestroyed(callback);
        // Removes the listener registered in initListeners; the field stays null when full-screen
        // AOD is not possible.
        if (mDeviceStatusChangeListener != null) {
            FullscreenAodUtil.getInstance().removeDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

    private void resetGlassAnim() {
        // The device-status listener can run before the constructor assigns the renderer, so the
        // null check is needed here.
        if (mKeyguardWallpaperRenderer != null) {
            mKeyguardWallpaperRenderer.resetGlassAnim();
        }
    }

    private void initListeners() {
        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            // On each device-status change with full-screen AOD on, a glass animator's extra scale
            // start is set to 0. The glass animation is also reset when the device is off and
            // supports it. getRenderer can return null, so it is checked first.
            mDeviceStatusChangeListener = flag -> {
                ImageWallpaperRenderer renderer = getRenderer();
                if (FullscreenAodUtil.isFullscreenAodOn()) {
                    if (renderer != null && renderer.mAnimator instanceof MoruGlassAnimatorProgram) {
                        ((MoruGlassAnimatorProgram) renderer.mAnimator).setScaleStartExtra(0f);
                    }
                    if (FullscreenAodUtil.getInstance().isDeviceOff() && SystemSettingUtils.isDeviceSupportGlassAnim()) {
                        resetGlassAnim();
                    }
                } else if (renderer != null) {
                    boolean isGlassAnimator = renderer.mAnimator instanceof MoruGlassAnimatorProgram;
                }
            };
            // Registered with the shared FullscreenAodUtil instance and removed again in
            // onEngineDestroyed.
            FullscreenAodUtil.getInstance().registerDeviceStatusListener(mDeviceStatusChangeListener);
        }
    }

}
