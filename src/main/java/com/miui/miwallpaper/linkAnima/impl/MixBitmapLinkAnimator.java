/*
 * Drives the link animations of a MixBitmapLinkAnim: light screen, hide, keyguard or desktop full
 * screen AOD, and fast unlock. Each start method fills in start and end AnimStates through the
 * target animator and the mix program, then runs linkFolmeAnimator between them. When the two
 * sides differ in blur state (mIsNeedDoMixStaturn), a MoruGlassAnimatorProgram target also gets
 * saturn configs and states. The hide and desktop AOD paths post a runnable 100 ms later that
 * animates blurWallpaperAnimTarget to 0 with delayMixAnimConfig, and resetFolmeAnim cancels both
 * runnables. Every cast to MixBitmapLinkAnim requires the wrapped program to be one, or it throws
 * ClassCastException.
 */
package com.miui.miwallpaper.linkAnima.impl;

import android.graphics.Bitmap;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.utils.ThreadUtils;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;

/**
 * Drives the link animations of a {@link MixBitmapLinkAnim}, including the delayed
 * blur mix animation.
 */
public class MixBitmapLinkAnimator extends BaseLinkProgramAnimator {
    /**
     * This one config is shared by the target animator's link-next special, the mix program's
     * delay config and both delayed runnables, and it carries transitionListener.
     */
    private final AnimConfig delayMixAnimConfig = new AnimConfig();
    /**
     * Set at construction and recomputed in onWallpaperUpdate, so later blur changes are
     * reflected here.
     */
    private boolean mIsNeedDoMixStaturn ;
    public MixBitmapLinkAnimator(BaseLinkAnimGLProgram baseLinkAnimGLProgram) {
        super(baseLinkAnimGLProgram);
        boolean isSameBlurState = mBaseLinkAnimGLProgram.mWallpaperServiceController.isSameBlurState();
        mIsNeedDoMixStaturn = !isSameBlurState;
        // A MoruGlass target starts with the saturn status of the side now shown, but only when
        // the two sides differ in blur.
        if(!isSameBlurState && targetAnimator instanceof MoruGlassAnimatorProgram) {
            boolean isTurnOnBlur = baseLinkAnimGLProgram.isKeyguardLock() ? baseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur() : baseLinkAnimGLProgram.mDesktopAnimator.getIsTurnOnBlur();
            ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(isTurnOnBlur);
        }
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            // The config is cleared before it is first filled, so it holds only what the target
            // and mix program add.
            delayMixAnimConfig.clear();
            targetAnimator.setLinkNextSpecial(delayMixAnimConfig);
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkDelayAnimConfig(delayMixAnimConfig);
            delayMixAnimConfig.addListeners(transitionListener);
        }
    }

    @Override
    public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator) {
        super.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardAnimator, desktopAnimator);
        mIsNeedDoMixStaturn = !mBaseLinkAnimGLProgram.mWallpaperServiceController.isSameBlurState();
        // The same config object is refilled for the possibly new target and mix program; it is
        // not cleared here.
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            targetAnimator.setLinkNextSpecial(delayMixAnimConfig);
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkDelayAnimConfig(delayMixAnimConfig);
            delayMixAnimConfig.addListeners(transitionListener);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Pure pass-through to the base class.
        super.onSurfaceChanged(width, height);
    }

    @Override
    public void disposeTexture() {
        // Pure pass-through; the mix program's textures are disposed by
        // MixBitmapLinkAnim.disposeTexture.
        super.disposeTexture();
    }

    @Override
    protected void setLightScreenSpecial(AnimConfig config) {
        // The light screen animation is configured on the target alone, and the mix program takes
        // no part.
        if (targetAnimator != null) {
            targetAnimator.setLightScreenSpecial(config);
        }
    }

    @Override
    protected void setDesktopFSAODSpecial(AnimConfig config) {
        // The saturn config is added only for a MoruGlass target when blur differs. The target
        // then gets the link-next special, and the mix program gets the show special.
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            if(mIsNeedDoMixStaturn && targetAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram)targetAnimator).setLinkSaturnConfig(config);
            }
            targetAnimator.setLinkNextSpecial(config);
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkShowSpecial(config);
        }
    }

    @Override
    protected void setKeyguardFSAODSpecial(AnimConfig config) {
        // The keyguard AOD animation is configured on the target alone.
        if (targetAnimator != null) {
            targetAnimator.setFSAodSpecial(config);
        }
    }

    @Override
    protected void setHideSpecial(AnimConfig config) {
        // This mirrors setDesktopFSAODSpecial, except that the mix program gets its hide special.
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            if(mIsNeedDoMixStaturn && targetAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram)targetAnimator).setLinkSaturnConfig(config);
            }
            targetAnimator.setLinkNextSpecial(config);
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkHideSpecial(config);
        }
    }

    @Override
    protected void setFastUnlockSpecial(AnimConfig config) {
        // The fast unlock animation is configured on the target alone.
        if (targetAnimator != null) {
            targetAnimator.setFastUnlockSpecial(config);
        }
    }

    @Override
    protected void setLightScreenAnimState(AnimState startState, AnimState endState) {
        // The light screen states come from the target alone.
        if (targetAnimator != null) {
            targetAnimator.setLightScreenAnimState(startState, endState);
        }
    }

    @Override
    protected void setLinkHideAnimState(AnimState startState, AnimState endState) {
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            // On devices that are not high end the target gets no states here; only the mix
            // program's hide states are set.
            if(IS_HIGH_END_DEVICE) {
                // The saturn value runs from the keyguard blur to the desktop blur, each as 1.0
                // when on and 0.0 when off. Example: keyguard blurred and desktop not gives 1.0 to
                // 0.0.
                if(mIsNeedDoMixStaturn && targetAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram)targetAnimator).setLinkSaturnState(mBaseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur() ? 1.0f : 0.0f, mBaseLinkAnimGLProgram.mDesktopAnimator.getIsTurnOnBlur() ? 1.0f : 0.0f, startState, endState);
                }
                targetAnimator.setLinkNextState(startState, endState);
            }
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkHideState(startState, endState);
        }
    }

    @Override
    protected void setKeyguardFSAODAnimState(AnimState startState, AnimState endState) {
        if (targetAnimator != null) {
            targetAnimator.setLinkNextState(startState, endState);
        }
    }

    @Override
    protected void setDesktopFSAODAnimState(AnimState startState, AnimState endState) {
        if (targetAnimator != null && ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            // This is the reverse direction of hide, desktop blur to keyguard blur. Example:
            // desktop blurred and keyguard not gives 1.0 to 0.0.
            if(mIsNeedDoMixStaturn && targetAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram)targetAnimator).setLinkSaturnState(mBaseLinkAnimGLProgram.mDesktopAnimator.getIsTurnOnBlur() ? 1.0f : 0.0f, mBaseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur() ? 1.0f : 0.0f, startState, endState);
            }
            targetAnimator.setLinkNextState(startState, endState);
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkShowState(startState, endState);
        }
    }

    @Override
    protected void setFastUnlockAnimState(AnimState startState, AnimState endState) {
        if (targetAnimator != null) {
            // Fast unlock ends on the desktop, so a MoruGlass target's saturn status is reset to
            // the desktop blur when blur differs.
            if(targetAnimator instanceof MoruGlassAnimatorProgram && mIsNeedDoMixStaturn) {
                ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(mBaseLinkAnimGLProgram.mDesktopAnimator.getIsTurnOnBlur());
            }
            targetAnimator.setFastUnlockState(startState, endState);
        }
    }

    @Override
    public void startGlassAnim() {
        // Clearing this flag makes the next keyguard AOD request in startGlassFSAodAnim allowed to
        // run.
        mBaseLinkAnimGLProgram.isAnimToFSAod = false;
        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            // The saturn status starts from keyguard blur. Setting mIsNeedResetSaturnState here,
            // after startLinkAnim cleared it, marks that the saturn status was changed.
            if(targetAnimator instanceof MoruGlassAnimatorProgram && mIsNeedDoMixStaturn) {
                ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(mBaseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur());
                mIsNeedResetSaturnState = true;
            }
            refresh(true);
            setLightScreenAnimState(linkLightScreenStartAnimState, linkLightScreenEndAnimState);
            // resetTo jumps to the start state before animating to the end state under the light
            // screen config.
            linkFolmeAnimator.resetTo(linkLightScreenStartAnimState).to(linkLightScreenEndAnimState, linkLightScreenFolmeAnimConfig);
        } else {
            // Devices that are not high end skip the Folme animation and only refresh after the
            // saturn reset.
            if(targetAnimator instanceof MoruGlassAnimatorProgram && mIsNeedDoMixStaturn) {
                ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(mBaseLinkAnimGLProgram.mKeyguardAnimator.getIsTurnOnBlur());
            }
            refresh(false);
        }
    }

    /**
     * Starts the hide link animation and schedules the delayed mix animation.
     */
    @Override
    public void startLinkAnim() {
        // These flags are cleared before a new hide starts; startGlassAnim and fastUnlockLinkAnim
        // may set or clear them again.
        mIsNeedResetSaturnState = false;
        mIsNeedResetLinkState = false;
        resetFolmeAnim();
        // The states are filled before linkFolmeAnimator reads them in the next line.
        setLinkHideAnimState(linkHideStartAnimState, linkHideEndAnimState);
        linkFolmeAnimator.setTo(linkHideStartAnimState).to(linkHideEndAnimState, linkHideFolmeAnimConfig);
        // The blur mix part starts 100 ms after the hide animation; resetFolmeAnim removes it if
        // another animation starts first.
        ThreadUtils.getMainHandler().postDelayed(delayHideRunable, 100);
    }

    /**
     * Starts the desktop or keyguard full screen AOD animation.
     */
    @Override
    public void startGlassFSAodAnim(boolean isAnimToFSAod) {
        // True runs the desktop AOD animation with the delayed mix. False runs the keyguard AOD
        // animation only when the program is not already animating to AOD.
        if (isAnimToFSAod) {
            resetFolmeAnim();
            setDesktopFSAODAnimState(linkDesktopStartFSAodAnimState, linkDesktopEndFSAodAnimState);
            linkFolmeAnimator.setTo(linkDesktopStartFSAodAnimState).to(linkDesktopEndFSAodAnimState, linkDesktopFSAodFolmeAnimConfig);
            ThreadUtils.getMainHandler().postDelayed(delayShowRunable, 100);
        } else {
            if (!mBaseLinkAnimGLProgram.isAnimToFSAod) {
                resetFolmeAnim();
                setKeyguardFSAODAnimState(linkKeyguardStartFSAodAnimState, linkKeyguardEndFSAodAnimState);
                linkFolmeAnimator.setTo(linkKeyguardStartFSAodAnimState).to(linkKeyguardEndFSAodAnimState, linkKeyguardFSAodFolmeAnimConfig);
            }
        }
    }

    /**
     * Starts the fast unlock link animation.
     */
    @Override
    protected void fastUnlockLinkAnim() {
        // This flag is consumed by MixBitmapLinkAnim.initProgram or resetFastUnlockState, which
        // reset the mix state once and clear it.
        mBaseLinkAnimGLProgram.isFastUnLockLinkAnim = true;
        mIsNeedResetLinkState = false;
        if(targetAnimator instanceof MoruGlassAnimatorProgram && mIsNeedDoMixStaturn) {
            ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(mBaseLinkAnimGLProgram.mDesktopAnimator.getIsTurnOnBlur());
        }

        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            ((MixBitmapLinkAnim) mBaseLinkAnimGLProgram).mixTextureProgram.resetLinkAnimProgramState();
            setFastUnlockAnimState(linkFastUnlockStartAnimState, linkFastUnlockEndAnimState);
            linkFolmeAnimator.setTo(linkFastUnlockStartAnimState).to(linkFastUnlockEndAnimState, linkFastUnlockFolmeAnimConfig);
        } else {
            // Devices that are not high end skip the animation and just refresh.
            refresh(false);
        }
    }

    /**
     * Adds blurWallpaperAnimTarget with value 0 to the hide end state, then animates toward it
     * with the shared delayed mix config.
     */
    private Runnable delayHideRunable = () -> {
        if (linkFolmeAnimator != null) {
            linkHideEndAnimState.add("blurWallpaperAnimTarget", 0.0f);
            linkFolmeAnimator.to(linkHideEndAnimState, delayMixAnimConfig);
        }
    };
    /**
     * This is the desktop AOD version of delayHideRunable, acting on linkDesktopEndFSAodAnimState.
     */
    private Runnable delayShowRunable = () -> {
        if (linkFolmeAnimator != null) {
            linkDesktopEndFSAodAnimState.add("blurWallpaperAnimTarget", 0.0f);
            linkFolmeAnimator.to(linkDesktopEndFSAodAnimState, delayMixAnimConfig);
        }
    };

    @Override
    protected void resetFolmeAnim() {
        super.resetFolmeAnim();
        // Removing both runnables stops a delayed mix from an earlier animation from firing during
        // the new one.
        ThreadUtils.getMainHandler().removeCallbacks(delayHideRunable);
        ThreadUtils.getMainHandler().removeCallbacks(delayShowRunable);
    }
}
