/*
 * Animates two values, ripple progress and a time value, and pushes them into the ripple GL
 * program. One path runs its own Folme value object: every start method except startGlassFSAodAnim
 * first cancels it with resetGlassAnim, jumps to a start state and eases to a target with one of
 * five configs, and transitionListener forwards each update and calls refresh. The other path only
 * fills in a caller's AnimConfig and AnimStates, with the progress key suffixed by mHashCode, and
 * transitionListenerNoRefresh forwards those updates without refresh. End-state and reset methods
 * set values without animating.
 */
package com.miui.miwallpaper.opengl.ripple;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class RippleAnimatorProgram extends GlassAnimatorProgram {

    private final RippleAnimGLProgram mRippleAnimGLProgram;

    private float mTime;//时间参数 使波纹动起来
    private float mProgress;//波纹系数

    private boolean isDoFSAodAnim;
    public RippleAnimatorProgram(RippleAnimGLProgram rippleAnimGLProgram) {
        super(rippleAnimGLProgram);
        mRippleAnimGLProgram = rippleAnimGLProgram;
        // Appending the current time makes the target name differ between instances created at
        // different milliseconds.
        allFolmeAnim = Folme.useValue("allFolmeAnim"+System.currentTimeMillis());
        screenOnConfig = new AnimConfig();
        // The five configs differ only in the third easing argument: 0.8, 0.85, 0.35, 1.4 and 0.8;
        // most set*Special methods reuse the same values.
        screenOnConfig.setEase(EaseManager.getStyle(-2, 1, 0.8f));
        // transitionListener is declared further down but is already set here, since field
        // initializers run before the constructor body.
        screenOnConfig.addListeners(transitionListener);

        showConfig  = new AnimConfig();
        showConfig.setEase(EaseManager.getStyle(-2, 1, 0.85f));
        showConfig.addListeners(transitionListener);

        hideConfig  = new AnimConfig();
        hideConfig.setEase(EaseManager.getStyle(-2, 1, 0.35f));
        hideConfig.addListeners(transitionListener);

        fastConfig  = new AnimConfig();
        fastConfig.setEase(EaseManager.getStyle(-2, 1, 1.4f));
        fastConfig.addListeners(transitionListener);

        nextConfig  = new AnimConfig();
        nextConfig.setEase(EaseManager.getStyle(-2, 1, 0.8f));
        nextConfig.addListeners(transitionListener);
    }

    private final IStateStyle allFolmeAnim;

    private final AnimConfig screenOnConfig;

    /**
     * These two states are shared: callers add a uTime entry to the same object before each
     * animation to it.
     */
    private final AnimState showIORState = new AnimState().add("progress", 0f);

    private final AnimState hideIORState = new AnimState().add("progress", 1f);

    private final AnimConfig showConfig;
    private final  AnimConfig hideConfig;
    private final  AnimConfig fastConfig;
    private final  AnimConfig  nextConfig;
    //点亮屏幕动画
    @Override
    public void startGlassAnim() {
        // Jumps to progress 0.4 and eases to 0.1 while uTime runs to 10 below its current value,
        // for example from 3 to -7.
        resetGlassAnim();
        isDoFSAodAnim = false;
        allFolmeAnim.setTo(new AnimState().add("progress", 0.4f).add("uTime",mTime)).to(new AnimState().add("progress", 0.1f).add("uTime", mTime-10), screenOnConfig);
    }

    @Override
    public void startSameEffectLinkAnim() {
        resetGlassAnim();
        // Continues from the current progress to 0 (showIORState), lowering uTime by 6.
        allFolmeAnim.setTo(new AnimState().add("progress", mProgress).add("uTime", mTime)).to(showIORState.add("uTime", mTime-6),nextConfig);
    }

    //不同水效果切换消失
    @Override
    public void diffEffectHideAnim() {
        resetGlassAnim();
        // Goes from the current progress to 1 with uTime kept unchanged, so only progress moves.
        allFolmeAnim.setTo(new AnimState().add("progress", mProgress).add("uTime", mTime)).to(hideIORState.add("uTime", mTime),hideConfig);
    }

    //不同水效果切换显示
    @Override
    public void diffEffectShowAnim() {
        resetGlassAnim();
        // Snaps to progress 1, then eases to 0 over a drop of 6 in uTime.
        allFolmeAnim.setTo(hideIORState.add("uTime", mTime)).to(showIORState.add("uTime", mTime - 6.0), showConfig);
    }

    @Override
    public void fastUnlockAnim() {
        resetGlassAnim();
        // Starts from progress 0.1 whatever the current value is.
        allFolmeAnim.setTo(new AnimState().add("progress", 0.1f).add("uTime", mTime)).to(showIORState.add("uTime", mTime-6),fastConfig);
    }

    @Override
    public void startGlassFSAodAnim() {
        // Unlike the other start methods, it does not cancel the running animation first.
        allFolmeAnim.setTo(new AnimState().add("progress", mProgress).add("uTime", mTime)).to(showIORState.add("uTime", mTime-6),nextConfig);
    }

    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            // isFolmeAnimIsRuning is set on begin and cleared in onComplete or onCancel.
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
            super.onUpdate(toTag, update);
            if (UpdateInfo.findByName(update, "progress") != null) {
                mProgress = UpdateInfo.findByName(update, "progress").getFloatValue();
                mRippleAnimGLProgram.animateRippleIOR(mProgress);
            }
            if (UpdateInfo.findByName(update, "uTime") != null) {
                mTime = UpdateInfo.findByName(update, "uTime").getFloatValue();
                // (1 << 30) * 2.0f is 2147483648, and values above it become 0. Java's % keeps the
                // sign, so 57 becomes 7 and -6 stays -6, leaving mTime between -50 and 50.
                if (mTime > (1 << 30) * 2.0f) {
                    mTime = 0;
                }
                mTime %= 50f;
                mRippleAnimGLProgram.animateRippleMoveSpeed(mTime);
            }

            // refresh runs once per update, after both values have been pushed, even when neither
            // key was present.
            refresh();

        }

        @Override
        public void onComplete(Object toTag) {
            isFolmeAnimIsRuning = false;
        }

        @Override
        public void onCancel(Object toTag) {
            isFolmeAnimIsRuning = false;
        }
    };

    /**
     * Attached by the set*Special methods to a caller's config: it reads the progress key with the
     * mHashCode suffix and the plain uTime key, never calls refresh and never touches
     * isFolmeAnimIsRuning.
     */
    private final TransitionListener transitionListenerNoRefresh = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
            super.onUpdate(toTag, update);
            if (UpdateInfo.findByName(update, "progress" + mHashCode) != null) {
                mProgress = UpdateInfo.findByName(update, "progress" + mHashCode).getFloatValue();
                mRippleAnimGLProgram.animateRippleIOR(mProgress);
            }
            if (UpdateInfo.findByName(update, "uTime") != null) {
                mTime = UpdateInfo.findByName(update, "uTime").getFloatValue();
                if (mTime > (1 << 30) * 2.0f) {
                    mTime = 0;
                }
                mTime %= 50f;
                mRippleAnimGLProgram.animateRippleMoveSpeed(mTime);
            }


        }
    };


    //重置动画
    @Override
    public void resetGlassAnim() {
        // mProgress and mTime keep their last values after cancelling, so the next start method
        // continues from them.
        if (allFolmeAnim != null) {
            allFolmeAnim.cancel();
        }
    }


    @Override
    public int getFBOTexture() {
        return mRippleAnimGLProgram.getFBOTexture();
    }


    @Override
    public void setLightScreenSpecial(AnimConfig animConfig) {
        // Only the progress key carries the mHashCode suffix; uTime keeps its plain name whatever
        // mHashCode is.
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 0.8f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 0.8f))
                .addListeners(transitionListenerNoRefresh);
    }


    @Override
    public void setFastUnlockSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 1.4f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 1.4f))
                .addListeners(transitionListenerNoRefresh);
    }


    @Override
    public void setLinkShowSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 0.85f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 0.85f))
                .addListeners(transitionListenerNoRefresh);
    }


    @Override
    public void setLinkHideSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 0.35f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 0.35f))
                .addListeners(transitionListenerNoRefresh);
    }


    @Override
    public void setLinkNextSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 0.8f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 0.8f))
                .addListeners(transitionListenerNoRefresh);
    }



    @Override
    public void setFSAodSpecial(AnimConfig animConfig) {
        // Uses 1.0 as the easing argument, a value none of the five own configs uses.
        animConfig.setSpecial("progress"+mHashCode, EaseManager.getStyle(-2, 1, 1.0f))
                .setSpecial("uTime", EaseManager.getStyle(-2, 1, 1.0f))
                .addListeners(transitionListenerNoRefresh);
    }



    @Override
    public void setLightScreenAnimState(AnimState fromState, AnimState toState) {
        fromState.add("progress"+mHashCode,mProgress).add("uTime", mTime);
        // For example, from progress 0.6 and uTime 3 this animates to progress 0.1 and uTime -1.
        toState.add("progress"+mHashCode, 0.1f).add("uTime", mTime - 4);
    }


    @Override
    public void setFastUnlockState(AnimState fromState, AnimState toState) {
        fromState.add("progress"+mHashCode, 0.1f).add("uTime", mTime);
        toState.add("progress"+mHashCode, 0.0f).add("uTime", mTime-6);
    }


    @Override
    public void setLinkShowState(AnimState fromState, AnimState toState) {
        // Always starts at progress 1, the value hideIORState holds, and ends at 0.
        fromState.add("progress"+mHashCode, 1.0f).add("uTime", mTime);
        toState.add("progress"+mHashCode, 0.0f).add("uTime", mTime-6);
    }


    @Override
    public void setLinkHideState(AnimState fromState, AnimState toState) {
        // No uTime entry, so this transition moves progress only.
        fromState.add("progress"+mHashCode, mProgress);
        toState.add("progress"+mHashCode,1.0f);
    }


    @Override
    public void setLinkNextState(AnimState fromState, AnimState toState) {
        fromState.add("progress"+mHashCode, mProgress).add("uTime", mTime);
        toState.add("progress"+mHashCode, 0.0f).add("uTime", mTime-6);
    }


    @Override
    public void setFSAodState(AnimState fromState, AnimState toState) {
        fromState.add("progress"+mHashCode,mProgress).add("uTime",mTime);
        toState.add("progress"+mHashCode,0.0f).add("uTime",mTime-6);
    }


    @Override
    public void setShowEndState() {
        // End-state setters update the GL program directly and jump the Folme value with setTo, so
        // the next animation starts from the same point; uTime is reset to 0.
        mRippleAnimGLProgram.animateRippleIOR(0f);
        allFolmeAnim.setTo(new AnimState().add("progress", 0f).add("uTime", 0f));
    }


    @Override
    public void setLightScreenEndState() {
        mRippleAnimGLProgram.animateRippleIOR(0.3f);
        allFolmeAnim.setTo(new AnimState().add("progress", 0.3f).add("uTime", 0f));
    }


    @Override
    public void setLinkNextEndState() {
        mRippleAnimGLProgram.animateRippleIOR(0f);
        allFolmeAnim.setTo(new AnimState().add("progress", 0f).add("uTime", 0f));
    }


    @Override
    public void setHideEndState() {
        mRippleAnimGLProgram.animateRippleIOR(1f);
        allFolmeAnim.setTo(new AnimState().add("progress", 1f).add("uTime", 0f));
    }


    @Override
    public void resetShowGlassStatus() {
        // Only the GL program's value changes; mProgress and the Folme value keep their old
        // values.
        mRippleAnimGLProgram.animateRippleIOR(0f);
    }


    @Override
    public void resetHideGlassStatus() {
        mRippleAnimGLProgram.animateRippleIOR(1f);
    }
    @Override
    public void resetLinkAnimProgramState() {
        mRippleAnimGLProgram.animateRippleIOR(1f);
    }

    @Override
    public int getEffectType() {
        return 7;
    }

}
