/*
 * Drives the keyguard-to-desktop link animation around a BaseLinkAnimGLProgram, and forwards
 * surface, draw, texture and wallpaper-update calls to it. The constructor makes a Folme value
 * animator keyed by this object's hash code and picks a target animator. It then fills five
 * AnimConfig slots through overridable set*Special hooks, and each slot gets the shared
 * transitionListener. That listener turns Folme updates into renderer refreshes, throttled on
 * devices that are not high-end. On complete or cancel it restores blur, fast-unlock and Saturn
 * state and clears the running flag and the jank scenario. hideKeyguardWallpaper sends unlock type
 * 4 to fastUnlockLinkAnim and every other type to startLinkAnim; both do nothing in this class.
 */
package com.miui.miwallpaper.linkAnima;

import android.graphics.Bitmap;

import com.miui.miwallpaper.linkAnima.impl.MixBitmapLinkAnim;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.geo.GeometryAnimatorProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.ScenarioRecognitionUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;

public class BaseLinkProgramAnimator {

    private AnimImageWallpaperRenderer.CallBack mCallBack;
    public volatile BaseLinkAnimGLProgram mBaseLinkAnimGLProgram;
    /**
     * With mInterval 2, updates alternate. mFrame 2 refreshes and sets it to 1, mFrame 1 only
     * moves it to 2, and the next update refreshes again, so one update in two draws.
     */
    private final int mInterval = 2;
    // 非高端设备上每隔 mInterval 帧刷新一次
    private int mFrame = mInterval;

    protected AnimatorProgram targetAnimator;
    protected IStateStyle linkFolmeAnimator;
    protected boolean mIsNeedResetLinkState;
    protected boolean mIsNeedResetSaturnState;
    protected boolean mIsNeedResetBlurRadius;

    protected AnimConfig linkLightScreenFolmeAnimConfig = new AnimConfig();
    protected AnimConfig linkHideFolmeAnimConfig = new AnimConfig();

    protected AnimConfig linkFastUnlockFolmeAnimConfig = new AnimConfig();

    protected AnimConfig linkDesktopFSAodFolmeAnimConfig = new AnimConfig();
    protected AnimConfig linkKeyguardFSAodFolmeAnimConfig = new AnimConfig();

    protected AnimState linkLightScreenStartAnimState = new AnimState();
    protected AnimState linkHideStartAnimState = new AnimState();

    protected AnimState linkFastUnlockStartAnimState = new AnimState();

    protected AnimState linkDesktopStartFSAodAnimState = new AnimState();
    protected AnimState linkKeyguardStartFSAodAnimState = new AnimState();

    protected AnimState linkLightScreenEndAnimState = new AnimState();
    protected AnimState linkHideEndAnimState = new AnimState();
    protected AnimState linkFastUnlockEndAnimState = new AnimState();
    protected AnimState linkDesktopEndFSAodAnimState = new AnimState();
    protected AnimState linkKeyguardEndFSAodAnimState = new AnimState();

    protected final boolean IS_HIGH_END_DEVICE = SystemSettingUtils.isHighEndDevice() && !SystemSettingUtils.IS_PAD_DEVICE;
    /**
     * Set true in onBegin and false in onComplete and onCancel; getIsFolmeLinkAnimIsRuning reports
     * this flag.
     */
    private boolean mIsFolmeAnimRuning;

    /**
     * A single listener instance is added to all five configs, so each link animation shares its
     * throttle counter and reset logic.
     */
    protected TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
            super.onUpdate(toTag, update);
            // High-end devices refresh on every Folme update, with no frame skipping.
            if (IS_HIGH_END_DEVICE) {
                refresh(true);
            } else {
                if (mFrame % mInterval == 0) {
                    // 执行了刷新之后会马上加一，所以要在这个地方赋值1
                    mFrame = 1;
                    refresh(true);
                } else {
                    mFrame++;
                }
            }
        }

        @Override
        public void onComplete(Object toTag) {
            // The blur reset happens only when the keyguard animator is a
            // BlurGlassAnimatorProgram. For any other type the flag stays set until a later
            // callback finds one.
            if (mIsNeedResetBlurRadius) {
                if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram) {
                    mBaseLinkAnimGLProgram.mKeyguardAnimator.resetShowGlassStatus();
                    mIsNeedResetBlurRadius = false;
                }
            }
            // After a fast unlock, the Moru desktop texture scale is put back to the scaleX looked
            // up by that animator's glass id.
            if (mBaseLinkAnimGLProgram.isFastUnLockLinkAnim) {
                mBaseLinkAnimGLProgram.resetFastUnlockState();
                if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator)
                            .resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
                }
            }
            // A final forced refresh draws the end state even if throttling skipped the last
            // update.
            refresh(true);
            mIsFolmeAnimRuning = false;
            mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_SCREEN_ON_JANK_1, false);
        }

        @Override
        public void onCancel(Object toTag) {
            // Does the same as onComplete and also resets the Saturn state. Because that step
            // casts the program to MixBitmapLinkAnim, mIsNeedResetSaturnState must only be set
            // when the program is of that type. onComplete leaves this flag untouched.
            super.onCancel(toTag);
            if (mIsNeedResetBlurRadius) {
                if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram) {
                    mBaseLinkAnimGLProgram.mKeyguardAnimator.resetShowGlassStatus();
                    mIsNeedResetBlurRadius = false;
                }
            }
            if (mBaseLinkAnimGLProgram.isFastUnLockLinkAnim) {
                mBaseLinkAnimGLProgram.resetFastUnlockState();
                if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator)
                            .resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
                }
            }
            if (mIsNeedResetSaturnState) {
                ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).resetSaturnStatus();
                mIsNeedResetSaturnState = false;
            }
            refresh(true);
            mIsFolmeAnimRuning = false;
            mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_SCREEN_ON_JANK_1, false);
        }

        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            // The jank scenario flag raised here is lowered again in both onComplete and onCancel,
            // so every started animation ends by clearing it.
            mIsFolmeAnimRuning = true;
            mScenarioRecognitionUtil.notifyScenarioChanged(ScenarioRecognitionUtil.SCREEN_ON_SCENARIO);
            mScenarioRecognitionUtil.setScenarioState(ScenarioRecognitionUtil.WALLPAPER_SCREEN_ON_JANK_1, true);
        }
    };

    private ScenarioRecognitionUtil mScenarioRecognitionUtil;

    /**
     * mBaseLinkAnimGLProgram must be assigned first, because initTargetAnimator reads its
     * animators. initFolmeAnim calls overridable hooks from this constructor, so subclass hooks
     * run before the subclass's own field initializers.
     */
    public BaseLinkProgramAnimator(BaseLinkAnimGLProgram basicAnimGLProgram) {
        mBaseLinkAnimGLProgram = basicAnimGLProgram;
        linkFolmeAnimator = Folme.useValue(hashCode());
        initTargetAnimator();
        initFolmeAnim();
        mScenarioRecognitionUtil = ScenarioRecognitionUtil.getInstance();
    }

    /**
     * When the blur states differ, the side whose blur is on becomes the target, and the keyguard
     * is checked first. When they match, the target is always the keyguard. The keyguard animator
     * must be non-null whenever the states differ.
     */
    private void initTargetAnimator() {
        if (!WallpaperServiceController.getInstance().isSameBlurState()) {
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur()) {
                targetAnimator = mBaseLinkAnimGLProgram.mKeyguardAnimator;
            } else {
                targetAnimator = mBaseLinkAnimGLProgram.mDesktopAnimator;
            }
        } else {
            targetAnimator = mBaseLinkAnimGLProgram.mKeyguardAnimator;
        }
    }


    public void onSurfaceCreated() {
        mBaseLinkAnimGLProgram.onSurfaceCreate();
    }

    public void onSurfaceChanged(int width, int height) {
        mBaseLinkAnimGLProgram.onSurfaceChange(width, height);
    }

    public void disposeTexture() {
        mBaseLinkAnimGLProgram.disposeTexture();
    }


    public boolean getIsFolmeLinkAnimIsRuning() {
        return mIsFolmeAnimRuning;
    }


    public void startLinkAnim() {
    }


    /**
     * Textures are released first, then the running Folme animation is cancelled.
     */
    public void finish() {
        mBaseLinkAnimGLProgram.disposeTexture();
        resetLinkAnimator();
    }

    public void resetLinkAnimator() {
        resetFolmeAnim();
    }

    public void onDrawFrame() {
        mBaseLinkAnimGLProgram.onDrawFrame();
    }

    public void setCallBack(AnimImageWallpaperRenderer.CallBack callBack) {
        mCallBack = callBack;
        mBaseLinkAnimGLProgram.setCallBack(callBack);
    }

    public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator) {
        mBaseLinkAnimGLProgram.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardAnimator, desktopAnimator);
        // The target is chosen again after the new animators are installed, so it never points at
        // a replaced one.
        initTargetAnimator();
    }

    public void resetMixFactor(boolean isUnLockScene) {
        mBaseLinkAnimGLProgram.resetMixFactor(isUnLockScene);
    }

    public void hideKeyguardWallpaper(boolean quick, int unlockType) {
        if (mBaseLinkAnimGLProgram == null) {
            return;
        }
        if (unlockType == 4) {
            fastUnlockLinkAnim();
        } else {
            startLinkAnim();
        }

    }

    protected void fastUnlockLinkAnim() {
    }

    public void setUpGLAttUniUITex() {
        if (mBaseLinkAnimGLProgram != null) {
            mBaseLinkAnimGLProgram.setUpGLAttUniUITex();
        }
    }

    public void useGLProgram() {
        if (mBaseLinkAnimGLProgram != null) {
            mBaseLinkAnimGLProgram.useGLProgram();
        }
    }

    /**
     * Setting mFrame to 0 makes the next update draw at once, since 0 % 2 == 0.
     */
    protected void resetFolmeAnim() {
        if (linkFolmeAnimator != null) {
            linkFolmeAnimator.cancel();
            mFrame = 0;
        }
    }

    protected void setLightScreenAnimState(AnimState startAnimState, AnimState endAnimState) {
    }

    protected void setLightScreenSpecial(AnimConfig animConfig) {
    }

    protected void setLinkHideAnimState(AnimState startAnimState, AnimState endAnimState) {
    }

    protected void setHideSpecial(AnimConfig animConfig) {
    }

    protected void setFastUnlockAnimState(AnimState startAnimState, AnimState endAnimState) {
    }

    protected void setFastUnlockSpecial(AnimConfig animConfig) {
    }

    protected void setKeyguardFSAODAnimState(AnimState startAnimState, AnimState endAnimState) {
    }

    protected void setKeyguardFSAODSpecial(AnimConfig animConfig) {
    }

    protected void setDesktopFSAODAnimState(AnimState startAnimState, AnimState endAnimState) {
    }

    protected void setDesktopFSAODSpecial(AnimConfig animConfig) {
    }

    public void startGlassFSAodAnim(boolean showAnim) {
    }

    public void startGlassAnim() {
    }

    /**
     * Does nothing until setCallBack has supplied a callback.
     */
    protected void refresh(boolean refresh) {
        if (mCallBack != null) {
            mCallBack.onRefresh(refresh);
        }
    }

    /**
     * Every config and state is cleared, then the hooks fill the configs, then the listener is
     * added last. The start and end AnimStates are only cleared here, because no set*AnimState
     * hook is called from this method.
     */
    public void initFolmeAnim() {
        linkLightScreenFolmeAnimConfig.clear();
        linkHideFolmeAnimConfig.clear();
        linkFastUnlockFolmeAnimConfig.clear();
        linkKeyguardFSAodFolmeAnimConfig.clear();
        linkDesktopFSAodFolmeAnimConfig.clear();

        linkLightScreenStartAnimState.clear();
        linkLightScreenEndAnimState.clear();

        linkHideStartAnimState.clear();
        linkHideEndAnimState.clear();

        linkFastUnlockStartAnimState.clear();
        linkFastUnlockEndAnimState.clear();

        linkKeyguardStartFSAodAnimState.clear();
        linkKeyguardEndFSAodAnimState.clear();

        linkDesktopStartFSAodAnimState.clear();
        linkDesktopEndFSAodAnimState.clear();

        setLightScreenSpecial(linkLightScreenFolmeAnimConfig);
        setHideSpecial(linkHideFolmeAnimConfig);
        setFastUnlockSpecial(linkFastUnlockFolmeAnimConfig);
        setDesktopFSAODSpecial(linkDesktopFSAodFolmeAnimConfig);
        setKeyguardFSAODSpecial(linkKeyguardFSAodFolmeAnimConfig);

        linkLightScreenFolmeAnimConfig.addListeners(transitionListener);
        linkHideFolmeAnimConfig.addListeners(transitionListener);
        linkFastUnlockFolmeAnimConfig.addListeners(transitionListener);
        linkDesktopFSAodFolmeAnimConfig.addListeners(transitionListener);
        linkKeyguardFSAodFolmeAnimConfig.addListeners(transitionListener);
    }

    public void notifyFSAODAnimStart() {
        // Set only when fullscreen AOD is on; nothing in these classes sets it back to false.
        if (mBaseLinkAnimGLProgram != null && FullscreenAodUtil.isFullscreenAodOn()) {
            mBaseLinkAnimGLProgram.isAnimToFSAod = true;
        }
    }

    public void resetLinkState() {
        if (mBaseLinkAnimGLProgram != null) {
            // The flag is raised before the program resets, and the refresh then redraws the reset
            // state.
            mIsNeedResetLinkState = true;
            mBaseLinkAnimGLProgram.resetLinkState();
            refresh(true);
        }
    }

    public void onSwitchScreen() {
        if (mBaseLinkAnimGLProgram != null) {
            // Cancels any running link animation first. For a geometry keyguard, only the
            // light-screen config is rebuilt, using the same clear, hook, listener order as
            // initFolmeAnim.
            resetLinkAnimator();
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof GeometryAnimatorProgram) {
                linkLightScreenFolmeAnimConfig.clear();
                setLightScreenSpecial(linkLightScreenFolmeAnimConfig);
                linkLightScreenFolmeAnimConfig.addListeners(transitionListener);
            }
        }
    }

    public void onScreenOrientationChanged() {
        // Passed on to the program, which notifies both animators only when both exist.
        if (mBaseLinkAnimGLProgram != null) {
            mBaseLinkAnimGLProgram.onScreenOrientationChanged();
        }
    }
}
