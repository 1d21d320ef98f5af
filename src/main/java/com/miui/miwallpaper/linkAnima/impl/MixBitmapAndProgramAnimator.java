/*
 * Drives linked keyguard and desktop wallpaper glass animations for a GL program that holds a
 * keyguard animator, a desktop animator and a mix texture program. Each start method first calls
 * resetFolmeAnim, then pushes start and end states into the sub-programs through the set*AnimState
 * overrides, and finally animates linkFolmeAnimator between those same states. For unlock and for
 * the desktop FSAOD swipe, a second stage is posted on the main handler 100 ms later and uses
 * delayMixAnimConfig. The constructor may hand that config to the sub-programs. resetFolmeAnim
 * cancels both pending stages, so a new start is not overtaken by a stale delayed one. On devices
 * that are not high end, several paths only reset glass status and call refresh instead of
 * animating.
 */
package com.miui.miwallpaper.linkAnima.impl;

import com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.utils.ThreadUtils;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;

public class MixBitmapAndProgramAnimator extends BaseLinkProgramAnimator {
    /**
     * folme 一些延迟参数
     */
    private final AnimConfig delayMixAnimConfig = new AnimConfig();
    /**
     * 延时解锁动画
     */
    private Runnable delayHideRunable = () -> {
        // Second stage of the unlock animation, posted by startLinkAnim. It does nothing if
        // linkFolmeAnimator is null.
        if (linkFolmeAnimator != null) {
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
                // Switches the keyguard and desktop special configs from linkHideFolmeAnimConfig,
                // which setHideSpecial may have installed, to delayMixAnimConfig for this stage.
                mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkHideSpecial(delayMixAnimConfig);
                mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkShowSpecial(delayMixAnimConfig);
            }
            // This writes into the shared linkHideEndAnimState, so blurWallpaperAnimTarget stays
            // in that state for every later startLinkAnim run. No setTo precedes the to call, so
            // the animation is not reset to the start state.
            linkHideEndAnimState.add("blurWallpaperAnimTarget", 0.0F);
            linkFolmeAnimator.to(linkHideEndAnimState, delayMixAnimConfig);
        }
    };
    /**
     * 延时上滑动画
     */
    private Runnable delayShowRunable = () -> {
        // Second stage of the desktop FSAOD swipe, posted by startGlassFSAodAnim(true). It mirrors
        // the unlock stage with the keyguard and desktop roles swapped.
        if (linkFolmeAnimator != null) {
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
                mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkShowSpecial(delayMixAnimConfig);
                mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkHideSpecial(delayMixAnimConfig);
            }
            // As with the hide state, the key is added to the shared linkDesktopEndFSAodAnimState
            // and stays there for later runs.
            linkDesktopEndFSAodAnimState.add("blurWallpaperAnimTarget", 0.0F);
            linkFolmeAnimator.to(linkDesktopEndFSAodAnimState, delayMixAnimConfig);
        }
    };

    public MixBitmapAndProgramAnimator(MixBitmapAndProgramAnimGLProgram mixBitmapAndProgramAnimGLProgram) {
        super(mixBitmapAndProgramAnimGLProgram);
        // Wiring happens only when all three sub-programs exist. Otherwise delayMixAnimConfig gets
        // no listener and is not passed to any sub-program, yet the delayed runnables still use
        // it.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            // The tex scale config is only set when both animators are MoruGlassAnimatorProgram.
            // setLinkHideAnimState and setDesktopFSAODAnimState later replace it with their own
            // configs.
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram && mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(delayMixAnimConfig);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(delayMixAnimConfig);
            }
            ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkDelayAnimConfig(delayMixAnimConfig);
            // Lets the base class transitionListener receive callbacks from the delayed second
            // stage as well.
            delayMixAnimConfig.addListeners(transitionListener);
        }
    }

    @Override
    protected void setLightScreenSpecial(AnimConfig animConfig) {
        // The light-screen transition only touches the keyguard animator.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLightScreenSpecial(animConfig);
        }
    }

    @Override
    protected void setDesktopFSAODSpecial(AnimConfig animConfig) {
        // For the desktop FSAOD swipe the keyguard is shown and the desktop hidden. It is skipped
        // unless all three sub-programs exist.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkShowSpecial(animConfig);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkHideSpecial(animConfig);
            ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkShowSpecial(animConfig);
        }
    }

    @Override
    protected void setKeyguardFSAODSpecial(AnimConfig animConfig) {
        // The keyguard FSAOD transition only involves the keyguard animator.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setFSAodSpecial(animConfig);
        }
    }

    @Override
    protected void setFastUnlockSpecial(AnimConfig animConfig) {
        // Fast unlock only configures the desktop animator.
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockSpecial(animConfig);
        }
    }

    @Override
    protected void setHideSpecial(AnimConfig animConfig) {
        // For unlock, the keyguard hides and the desktop shows, which is the reverse of
        // setDesktopFSAODSpecial.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkHideSpecial(animConfig);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkShowSpecial(animConfig);
            ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkShowSpecial(animConfig);
        }
    }

    @Override
    protected void setLightScreenAnimState(AnimState startState, AnimState endState) {
        // Passes the light-screen states straight through to the keyguard animator when one
        // exists.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLightScreenAnimState(startState, endState);
        }
    }

    @Override
    protected void setLinkHideAnimState(AnimState startState, AnimState endState) {
        // The mix texture hide state is applied on every device tier. Keyguard, desktop and
        // tex-scale states are applied only on high-end devices.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            if (IS_HIGH_END_DEVICE) {
                mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkHideState(startState, endState);
                mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkShowState(startState, endState);
                // The tex-scale value pairs depend on which sides are Moru glass. If both are, the
                // keyguard gets (1, 1) and the desktop gets (keyguard scaleX, desktop scaleX). If
                // only the keyguard is, it gets (its scaleX, 1). If only the desktop is, it gets
                // (1, its scaleX). The chosen sides take linkHideFolmeAnimConfig, and the delayed
                // stage does not restore it.
                if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram && mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(1f, 1f, startState, endState);
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX,
                            MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, startState, endState);
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
                } else if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, 1f, startState, endState);
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
                } else if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(1f, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, startState, endState);
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkHideFolmeAnimConfig);
                }
            }
            ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkHideState(startState, endState);
        }
    }

    @Override
    protected void setKeyguardFSAODAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
            // Passes the keyguard FSAOD states straight through to the keyguard animator.
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setFSAodState(startState, endState);
        }
    }

    @Override
    protected void setDesktopFSAODAnimState(AnimState startState, AnimState endState) {
        // Unlike setLinkHideAnimState, this method has no high-end check, so keyguard, desktop and
        // tex-scale states are applied on every tier.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            mBaseLinkAnimGLProgram.mKeyguardAnimator.setLinkShowState(startState, endState);
            mBaseLinkAnimGLProgram.mDesktopAnimator.setLinkHideState(startState, endState);
            ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.setLinkShowState(startState, endState);
            // These pairs are the reverse of the unlock ones. With both sides Moru, the desktop
            // gets (1, 1) and the keyguard gets (desktop scaleX, keyguard scaleX). If only one
            // side is Moru, it gets (1, its scaleX) for the keyguard or (its scaleX, 1) for the
            // desktop.
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram && mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(1f, 1f, startState, endState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX,
                        MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, startState, endState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleState(1f, MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX, startState, endState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            } else if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleState(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX, 1f, startState, endState);
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).setLinkTexScaleConfig(linkDesktopFSAodFolmeAnimConfig);
            }
        }
    }

    @Override
    protected void setFastUnlockAnimState(AnimState startState, AnimState endState) {
        if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
            // The desktop tex scale is snapped to its own glass scaleX before the fast-unlock
            // states are applied.
            if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
            }
            mBaseLinkAnimGLProgram.mDesktopAnimator.setFastUnlockState(startState, endState);
        }
    }

    /**
     * 开启毛玻璃渐显动画
     */
    @Override
    public void startGlassAnim() {
        // The keyguard Moru tex scale is reset to its own scaleX on every device tier, before
        // anything else happens.
        if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
            ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mKeyguardAnimator.getGlassId()).scaleX);
        }
        // Clearing this flag lets a later startGlassFSAodAnim(false) run its keyguard animation,
        // because that branch skips when the flag is set.
        mBaseLinkAnimGLProgram.isAnimToFSAod = false;
        if (IS_HIGH_END_DEVICE) {
            mIsNeedResetBlurRadius = true;
            resetFolmeAnim();
            // A blur-glass keyguard skips the folme animation and only resets its show status and
            // redraws. Other keyguard types animate the light-screen states.
            if (!(mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram)) {
                setLightScreenAnimState(linkLightScreenStartAnimState, linkLightScreenEndAnimState);
                // This path uses resetTo, while the other start methods use setTo.
                linkFolmeAnimator.resetTo(linkLightScreenStartAnimState)
                        .to(linkLightScreenEndAnimState, linkLightScreenFolmeAnimConfig);
            } else {
                mBaseLinkAnimGLProgram.mKeyguardAnimator.resetShowGlassStatus();
                refresh(true);
            }
        } else {
            // onlyRefresh
            if (!(mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof BlurGlassAnimatorProgram)) {
                // On lower-tier devices both branches redraw with refresh(false). The blur-glass
                // case also resets its show status first.
                refresh(false);
            } else {
                mBaseLinkAnimGLProgram.mKeyguardAnimator.resetShowGlassStatus();
                refresh(false);
            }

        }
    }

    /**
     * 开启 keyguard 的联动动画
     */
    @Override
    public void startLinkAnim() {
        // Both flags are cleared before resetFolmeAnim. That call also removes any delayed stage
        // from an earlier start before a new one is posted below.
        mIsNeedResetBlurRadius = false;
        mIsNeedResetLinkState = false;
        resetFolmeAnim();
        setLinkHideAnimState(linkHideStartAnimState, linkHideEndAnimState);
        linkFolmeAnimator.setTo(linkHideStartAnimState)
                .to(linkHideEndAnimState, linkHideFolmeAnimConfig);
        // The delayed stage reuses the same Runnable instance, so resetFolmeAnim can cancel it by
        // identity.
        ThreadUtils.getMainHandler().postDelayed(delayHideRunable, 100);
        // On lower-tier devices setLinkHideAnimState sets no keyguard or desktop states, so their
        // glass statuses are reset here instead. The mix texture still animates through
        // linkFolmeAnimator.
        if (!IS_HIGH_END_DEVICE) {
            if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null) {
                mBaseLinkAnimGLProgram.mKeyguardAnimator.resetHideGlassStatus();
            }
            if (mBaseLinkAnimGLProgram.mDesktopAnimator != null) {
                mBaseLinkAnimGLProgram.mDesktopAnimator.resetShowGlassStatus();
            }
        }
    }

    /**
     * 开启 上滑 FSAOD动画
     *
     * @param isDesktop 上滑主屏幕
     */
    @Override
    public void startGlassFSAodAnim(boolean isDesktop) {
        // The desktop swipe runs an immediate stage plus a delayed second stage, while the
        // keyguard swipe runs a single stage.
        if (isDesktop) {
            resetFolmeAnim();
            setDesktopFSAODAnimState(linkDesktopStartFSAodAnimState, linkDesktopEndFSAodAnimState);
            linkFolmeAnimator.setTo(linkDesktopStartFSAodAnimState)
                    .to(linkDesktopEndFSAodAnimState, linkDesktopFSAodFolmeAnimConfig);
            ThreadUtils.getMainHandler().postDelayed(delayShowRunable, 100);
        } else {
            // This is skipped while isAnimToFSAod is set. Within this class that flag is only ever
            // cleared, in startGlassAnim.
            if (!mBaseLinkAnimGLProgram.isAnimToFSAod) {
                resetFolmeAnim();
                setKeyguardFSAODAnimState(linkKeyguardStartFSAodAnimState, linkKeyguardEndFSAodAnimState);
                linkFolmeAnimator.setTo(linkKeyguardStartFSAodAnimState)
                        .to(linkKeyguardEndFSAodAnimState, linkKeyguardFSAodFolmeAnimConfig);
            }
        }
    }

    @Override
    protected void fastUnlockLinkAnim() {
        // Unlike startLinkAnim, nothing is done unless all three sub-programs exist. The flags
        // below are cleared in either case.
        mIsNeedResetBlurRadius = false;
        mIsNeedResetLinkState = false;

        if (mBaseLinkAnimGLProgram.mKeyguardAnimator != null && mBaseLinkAnimGLProgram.mDesktopAnimator != null
                && ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram != null) {
            // isFastUnLockLinkAnim is set on every tier. Nothing in this class clears it.
            mBaseLinkAnimGLProgram.isFastUnLockLinkAnim = true;
            if (IS_HIGH_END_DEVICE) {
                // Program state is reset before resetFolmeAnim and before the new fast-unlock
                // states are pushed.
                mBaseLinkAnimGLProgram.mKeyguardAnimator.resetLinkAnimProgramState();
                ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.resetLinkAnimProgramState();
                resetFolmeAnim();
                // The keyguard tex scale goes to 1 and the desktop to its own scaleX.
                // setFastUnlockAnimState repeats the desktop reset.
                if (mBaseLinkAnimGLProgram.mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mKeyguardAnimator).resetMoruTexScale(1f);
                }
                if (mBaseLinkAnimGLProgram.mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                    ((MoruGlassAnimatorProgram) mBaseLinkAnimGLProgram.mDesktopAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mBaseLinkAnimGLProgram.mDesktopAnimator.getGlassId()).scaleX);
                }
                setFastUnlockAnimState(linkFastUnlockStartAnimState, linkFastUnlockEndAnimState);
                linkFolmeAnimator.setTo(linkFastUnlockStartAnimState)
                        .to(linkFastUnlockEndAnimState, linkFastUnlockFolmeAnimConfig);
            } else {
                // Lower-tier devices skip the folme animation and only reset statuses, then redraw
                // once.
                mBaseLinkAnimGLProgram.mKeyguardAnimator.resetHideGlassStatus();
                mBaseLinkAnimGLProgram.mDesktopAnimator.resetShowGlassStatus();
                ((MixBitmapAndProgramAnimGLProgram) mBaseLinkAnimGLProgram).mixTextureProgram.resetLinkAnimProgramState();
                refresh(false);
            }

        }
    }

    @Override
    protected void resetFolmeAnim() {
        // The base reset runs first, then both delayed stages are unposted. Removing a Runnable
        // that is not pending has no effect, so this is correct to call at any time.
        super.resetFolmeAnim();
        ThreadUtils.getMainHandler().removeCallbacks(delayHideRunable);
        ThreadUtils.getMainHandler().removeCallbacks(delayShowRunable);
    }
}
