/*
 * Drives keyguard/desktop transitions for a MixProgramLinkAnim (every method that needs it casts
 * the wrapped program to that type). On high-end devices most transitions first push a from/to
 * AnimState pair into the programs through the set*AnimState overrides, then run linkFolmeAnimator
 * from the start state to the end state with the matching config. On other devices the glass
 * show/hide statuses are set directly and refresh(false) is called. mIsNeedResetBlurRadius and
 * mIsNeedResetLinkState are set here for the base class. The set*Special methods forward
 * AnimConfig objects to the programs, pairing a hide config on one side with a show config on the
 * other.
 */
package com.miui.miwallpaper.linkAnima.impl;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;

public class MixProgramLinkAnimator extends BaseLinkProgramAnimator {

    public MixProgramLinkAnimator(BaseLinkAnimGLProgram baseLinkAnimGLProgram) {
        super(baseLinkAnimGLProgram);
    }

    /**
     * The keyguard is fitted to the screen first, because the FBO draw path leaves it on an
     * identity matrix. A Moru keyguard snaps to its glass scaleX. isAnimToFSAod is cleared so
     * onDrawFrame may draw directly again.
     */
    @Override
    public void startGlassAnim() {
        ((MixProgramLinkAnim) mBaseLinkAnimGLProgram).updateMVPMatrix(mBaseLinkAnimGLProgram.mKeyguardAnimator);
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
            MoruGlassAnimatorProgram program = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator;
            program.resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX);
        }
        mBaseLinkAnimGLProgram.isAnimToFSAod = false;
        // High-end: a blur-glass keyguard shows its glass at once and calls refresh(true); any
        // other keyguard runs the Folme light-screen animation. Other devices call refresh(false)
        // in both branches, but only a blur-glass keyguard first has its glass shown.
        if (IS_HIGH_END_DEVICE) {
            mIsNeedResetBlurRadius = true;
            resetFolmeAnim();
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram) {
                BlurGlassAnimatorProgram keyguardAnimator = (BlurGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator;
                keyguardAnimator.resetShowGlassStatus();
                refresh(true);
            } else {
                setLightScreenAnimState(linkLightScreenStartAnimState, linkLightScreenEndAnimState);
                linkFolmeAnimator.resetTo(linkLightScreenStartAnimState).to(linkLightScreenEndAnimState, linkLightScreenFolmeAnimConfig);
            }
        } else {
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram) {
                BlurGlassAnimatorProgram keyguardAnimator = (BlurGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator;
                keyguardAnimator.resetShowGlassStatus();
                refresh(false);
            } else {
                refresh(false);
            }
        }
    }

    @Override
    public void startLinkAnim() {
        // High-end runs the hide transition, with the keyguard on its hide state and the desktop
        // on its show state. Other devices snap to the same result: keyguard glass hidden, desktop
        // glass shown, then refresh(false).
        if (IS_HIGH_END_DEVICE) {
            mIsNeedResetBlurRadius = false;
            mIsNeedResetLinkState = false;
            resetFolmeAnim();
            setLinkHideAnimState(linkHideStartAnimState, linkHideEndAnimState);
            linkFolmeAnimator.setTo(linkHideStartAnimState).to(linkHideEndAnimState, linkHideFolmeAnimConfig);
            return;
        }
        mIsNeedResetBlurRadius = false;
        mIsNeedResetLinkState = false;
        mBaseLinkAnimGLProgram.mKeyguardAnimator.resetHideGlassStatus();
        mBaseLinkAnimGLProgram.mDesktopAnimator.resetShowGlassStatus();
        refresh(false);
    }

    @Override
    public void startGlassFSAodAnim(boolean isShow) {
        // Showing runs the desktop full-screen AOD transition. Hiding runs the keyguard one, but
        // only when no animation to full-screen AOD is flagged; the keyguard is then fitted to the
        // screen first. This method never sets isAnimToFSAod itself.
        if (isShow) {
            resetFolmeAnim();
            setDesktopFSAODAnimState(linkDesktopStartFSAodAnimState, linkDesktopEndFSAodAnimState);
            linkFolmeAnimator.setTo(linkDesktopStartFSAodAnimState).to(linkDesktopEndFSAodAnimState, linkDesktopFSAodFolmeAnimConfig);
        } else if (!mBaseLinkAnimGLProgram.isAnimToFSAod) {
            resetFolmeAnim();
            setKeyguardFSAODAnimState(linkKeyguardStartFSAodAnimState, linkKeyguardEndFSAodAnimState);
            ((MixProgramLinkAnim) mBaseLinkAnimGLProgram).updateMVPMatrix(mBaseLinkAnimGLProgram.mKeyguardAnimator);
            linkFolmeAnimator.setTo(linkKeyguardStartFSAodAnimState).to(linkKeyguardEndFSAodAnimState, linkKeyguardFSAodFolmeAnimConfig);
        }
    }

    @Override
    protected void fastUnlockLinkAnim() {
        // The flag is set before the null check, so even with no programs yet,
        // MixProgramLinkAnim.initProgram applies the fast-unlock reset once both programs exist.
        mBaseLinkAnimGLProgram.isFastUnLockLinkAnim = true;
        mIsNeedResetBlurRadius = false;
        mIsNeedResetLinkState = false;
        if (mBaseLinkAnimGLProgram.mDesktopAnimator == null || mBaseLinkAnimGLProgram.mKeyguardAnimator == null) {
            return;
        }
        // High-end: Moru scales start in the unlocked layout (keyguard 1.0, desktop at its glass
        // scaleX), and the keyguard link state is reset before the fast-unlock animation runs.
        // Other devices only call refresh(false).
        if (IS_HIGH_END_DEVICE) {
            resetFolmeAnim();
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram keyguardProgram = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator;
                keyguardProgram.resetMoruTexScale(1.0f);
            }
            if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram desktopProgram = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator;
                desktopProgram.resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
            }
            mBaseLinkAnimGLProgram.mKeyguardAnimator.resetLinkAnimProgramState();
            setFastUnlockAnimState(linkFastUnlockStartAnimState, linkFastUnlockEndAnimState);
            linkFolmeAnimator.setTo(linkFastUnlockStartAnimState).to(linkFastUnlockEndAnimState, linkFastUnlockFolmeAnimConfig);
            return;
        }
        refresh(false);
    }

    @Override
    public void setLightScreenSpecial(AnimConfig linkLightScreenSpecial) {
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLightScreenSpecial(linkLightScreenSpecial);
        }
    }

    @Override
    public void setFastUnlockSpecial(AnimConfig linkUnlockSpecial) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockSpecial(linkUnlockSpecial);
        }
    }

    @Override
    public void setHideSpecial(AnimConfig linkHideSpecial) {
        // One config drives both halves: keyguard hide and desktop show. setDesktopFSAODSpecial
        // below pairs them the other way round.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkHideSpecial(linkHideSpecial);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkShowSpecial(linkHideSpecial);
        }
    }

    @Override
    public void setDesktopFSAODSpecial(AnimConfig linkDesktopFSAodSpecial) {
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkShowSpecial(linkDesktopFSAodSpecial);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkHideSpecial(linkDesktopFSAodSpecial);
        }
    }

    @Override
    public void setKeyguardFSAODSpecial(AnimConfig linkKeyguardFSAodSpecial) {
        // Both programs must exist, even though only the keyguard receives the config.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setFSAodSpecial(linkKeyguardFSAodSpecial);
        }
    }

    @Override
    protected void setLightScreenAnimState(AnimState fromState, AnimState toState) {
        // The light-screen transition involves only the keyguard program.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLightScreenAnimState(fromState, toState);
        }
    }

    @Override
    protected void setDesktopFSAODAnimState(AnimState fromState, AnimState toState) {
        // Keyguard gets the show state and desktop the hide state. With both Moru, the desktop
        // scale stays at 1.0 and the keyguard's goes from the desktop's scaleX to its own.
        // Example: if desktop scaleX were 1.2 and keyguard 1.5, the keyguard animates 1.2 to 1.5.
        // With one Moru side, the keyguard goes 1.0 to its scaleX, or the desktop goes from its
        // scaleX to 1.0. Each Moru program uses linkDesktopFSAodFolmeAnimConfig.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkShowState(fromState, toState);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkHideState(fromState, toState);
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram && mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram desktopAnimator = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator;
                desktopAnimator.setLinkTexScaleState(1.0f, 1.0f, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram keyguardAnimator = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator;
                keyguardAnimator.setLinkTexScaleState(1.0f, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram desktopAnimator = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator;
                desktopAnimator.setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, 1.0f, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            }
        }
    }

    @Override
    protected void setKeyguardFSAODAnimState(AnimState fromState, AnimState toState) {
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setFSAodState(fromState, toState);
        }
    }

    @Override
    protected void setLinkHideAnimState(AnimState fromState, AnimState toState) {
        // Mirror of setDesktopFSAODAnimState. With both Moru, the keyguard stays at 1.0 and the
        // desktop goes from the keyguard's scaleX to its own. With one Moru side, the keyguard
        // goes from its scaleX to 1.0, or the desktop goes from 1.0 to its scaleX. The shown side
        // therefore always ends at its glass scaleX and the hidden side at 1.0, matching
        // resetLinkState.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkHideState(fromState, toState);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkShowState(fromState, toState);
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram && mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(1.0f, 1.0f, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, 1.0f, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(1.0f, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, fromState, toState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
            }
        }
    }

    @Override
    protected void setFastUnlockAnimState(AnimState fromState, AnimState toState) {
        // Only the desktop is animated here. A Moru desktop snaps to its glass scaleX instead of
        // animating it, and the keyguard is left to fastUnlockLinkAnim's own reset.
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                MoruGlassAnimatorProgram program = (MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator;
                program.resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
            }
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockState(fromState, toState);
        }
    }
}
