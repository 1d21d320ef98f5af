/*
 * Drives the link animations for the single-program setup by feeding every start/end state pair
 * and special config to the desktop animator only, leaving the keyguard animator untouched. Each
 * start method resets the running Folme animation and hands its state pair to the desktop
 * animator. It then moves linkFolmeAnimator from the start state to the end state with the
 * matching config. The hide and full-screen AOD transitions both map to the desktop animator's
 * link-next setters, so they share one path there. Three start methods run only on high-end
 * devices; the full-screen AOD one runs on every device.
 */
package com.miui.miwallpaper.linkAnima.impl;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;

/**
 * 使用同Bitmap、同Program实现Link的Animator，只更新Desktop Animator的动画
 */
public class SameBitmapAndProgramLinkAnimator extends BaseLinkProgramAnimator {

    public SameBitmapAndProgramLinkAnimator(BaseLinkAnimGLProgram baseLinkAnimGLProgram) {
        super(baseLinkAnimGLProgram);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
    }

    @Override
    protected void setLightScreenSpecial(AnimConfig specialConfig) {
        // Each override skips when the desktop animator is null; the start methods still run the
        // Folme animation, but no states or configs reach the program.
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLightScreenSpecial(specialConfig);
        }
    }

    @Override
    protected void setKeyguardFSAODSpecial(AnimConfig specialConfig) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            // The AOD transition uses the link-next special config, the same setter as the hide
            // transition.
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkNextSpecial(specialConfig);
        }
    }

    @Override
    protected void setFastUnlockSpecial(AnimConfig specialConfig) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockSpecial(specialConfig);
        }
    }

    @Override
    protected void setHideSpecial(AnimConfig specialConfig) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkNextSpecial(specialConfig);
        }
    }

    @Override
    protected void setLinkHideAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkNextState(startState, endState);
        }
    }

    @Override
    protected void setLightScreenAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLightScreenAnimState(startState, endState);
        }
    }

    @Override
    protected void setKeyguardFSAODAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkNextState(startState, endState);
        }
    }

    @Override
    protected void setFastUnlockAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockState(startState, endState);
        }
    }

    @Override
    public void startGlassAnim() {
        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            // Clears the base program's full-screen-AOD flag, since this transition is the
            // light-screen one.
            mBaseLinkAnimGLProgram.isAnimToFSAod = false;
            setLightScreenAnimState(linkLightScreenStartAnimState, linkLightScreenEndAnimState);
            // Uses resetTo rather than the setTo of the other start methods, then animates from
            // the light-screen start state to its end state with the light-screen config.
            linkFolmeAnimator.resetTo(linkLightScreenStartAnimState).to(linkLightScreenEndAnimState, linkLightScreenFolmeAnimConfig);
        }
    }

    @Override
    public void startLinkAnim() {
        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            setLinkHideAnimState(linkHideStartAnimState, linkHideEndAnimState);
            linkFolmeAnimator.setTo(linkHideStartAnimState).to(linkHideEndAnimState, linkHideFolmeAnimConfig);
        }
    }

    /**
     * There is no high-end check here, so this transition runs on every device.
     */
    @Override
    public void startGlassFSAodAnim(boolean isGlassToAod) {
        resetFolmeAnim();
        setKeyguardFSAODAnimState(linkKeyguardStartFSAodAnimState, linkKeyguardEndFSAodAnimState);
        linkFolmeAnimator.setTo(linkKeyguardStartFSAodAnimState).to(linkKeyguardEndFSAodAnimState, linkKeyguardFSAodFolmeAnimConfig);
    }

    @Override
    public void fastUnlockLinkAnim() {
        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            setFastUnlockAnimState(linkFastUnlockStartAnimState, linkFastUnlockEndAnimState);
            linkFolmeAnimator.setTo(linkFastUnlockStartAnimState).to(linkFastUnlockEndAnimState, linkFastUnlockFolmeAnimConfig);
        }
    }
}
