/*
 * Drives the gradient wallpaper's noise parameters with a Folme value animator and pushes each
 * frame to Gradient3DAnimGLProgram. Each animation method jumps allFolmeAnim to a start AnimState
 * and animates toward a target with one of five AnimConfigs. The shared transitionListener copies
 * whichever named values arrive into fields, forwards them to the GL program, and calls refresh().
 * Those fields carry state between animations: pattern targets and the link animation's start
 * values read the last values the listener stored. The set*Special and set*State methods instead
 * fill a caller's config and states, keying progress with the mHashCode suffix.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class Gradient3DAnimatorProgram extends GlassAnimatorProgram {

    /**
     * Last animated values, kept so a later animation can start or offset from where the previous
     * one stopped.
     */
    private float mProgress;
    private float mPattern;

    private float mColorSwatchFactor;
    private float mSameColorSwatchFactor;

    private final IStateStyle allFolmeAnim;

    private final AnimConfig screenOnConfig;

    private final AnimConfig showConfig;

    private final AnimConfig hideConfig;

    private final AnimConfig fastConfig;

    private final AnimConfig nextConfig;

    private final Gradient3DAnimGLProgram mGradient3DAnimGLProgram;

    public Gradient3DAnimatorProgram(Gradient3DAnimGLProgram gl, Bitmap currentBitmap, Bitmap targetBitmap) {
        super(gl);

        mGradient3DAnimGLProgram = gl;
        // Appending the current time gives instances created in different milliseconds distinct
        // tag names.
        allFolmeAnim = Folme.useValue("allFolmeAnim" + System.currentTimeMillis());

        // The five configs share one ease style and differ only in the third argument.
        // transitionListener is an instance field initializer, so it is already assigned when
        // these addListeners calls run.
        screenOnConfig = new AnimConfig();
        screenOnConfig.setEase(EaseManager.getStyle(-2, 1f, 1.8f));
        screenOnConfig.addListeners(transitionListener);

        showConfig = new AnimConfig();
        showConfig.setEase(EaseManager.getStyle(-2, 1f, 0.65f));
        showConfig.addListeners(transitionListener);

        hideConfig = new AnimConfig();
        hideConfig.setEase(EaseManager.getStyle(-2, 1f, 0.25f));
        hideConfig.addListeners(transitionListener);

        fastConfig = new AnimConfig();
        fastConfig.setEase(EaseManager.getStyle(-2, 1f, 1.4f));
        fastConfig.addListeners(transitionListener);

        nextConfig = new AnimConfig();
        nextConfig.setEase(EaseManager.getStyle(-2, 1f, 1f));
        nextConfig.addListeners(transitionListener);

        // Both bitmaps go to the GL program once; this class only animates scalar values
        // afterwards.
        gl.setResourceBitmap(currentBitmap, targetBitmap);
    }

    /**
     * Uniform in [min, max): with Math.random() at 0.25, rnd(-1f, 1f) gives -1 + 0.25 * 2 = -0.5.
     */
    private float rnd(float min, float max) {
        return (float) (min + Math.random() * (max - min));
    }

    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
            super.onUpdate(toTag, update);
            // Each key is checked on its own because a transition carries only some keys, for
            // example sameColorSwatch only in startSameEffectLinkAnim.
            if (UpdateInfo.findByName(update, "progress") != null) {
                mProgress = UpdateInfo.findByName(update, "progress").getFloatValue();
                mGradient3DAnimGLProgram.animateNoiseProgress(mProgress);
            }
            if (UpdateInfo.findByName(update, "pattern") != null) {
                mPattern = UpdateInfo.findByName(update, "pattern").getFloatValue();
                mGradient3DAnimGLProgram.animateNoisePattern(mPattern);
            }
            if (UpdateInfo.findByName(update, "colorSwatch") != null) {
                mColorSwatchFactor = UpdateInfo.findByName(update, "colorSwatch").getFloatValue();
                mGradient3DAnimGLProgram.animateNoiseColorSwatch(mColorSwatchFactor);
            }
            if (UpdateInfo.findByName(update, "sameColorSwatch") != null) {
                mSameColorSwatchFactor = UpdateInfo.findByName(update, "sameColorSwatch").getFloatValue();
                mGradient3DAnimGLProgram.animateNoiseSameColorSwatch(mSameColorSwatchFactor);
            }
            // One refresh per update batch, after every present value has reached the GL program.
            refresh();
        }

        @Override
        public void onComplete(Object toTag) {
            isFolmeAnimIsRuning = false;
        }
    };

    @Override
    public void startGlassAnim() {
        // The animated target pattern is the stored mPattern from earlier updates plus up to ±1,
        // not the random start value set on the same call.
        resetGlassAnim();
        allFolmeAnim.setTo(new AnimState()
                .add("progress", 0.6f)
                .add("pattern", Math.random() * 10)
                .add("colorSwatch", 0f))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", mPattern + rnd(-1f, 1f))
                        .add("colorSwatch", 1f), screenOnConfig);
    }

    @Override
    public void diffEffectShowAnim() {
        // Starts higher than the screen-on animation (progress 0.8 instead of 0.6) and only drifts
        // the pattern forward, by [0, 1).
        resetGlassAnim();
        allFolmeAnim.setTo(new AnimState()
                .add("progress", 0.8f)
                .add("pattern", Math.random() * 10)
                .add("colorSwatch", 0f))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", mPattern + rnd(0f, 1f))
                        .add("colorSwatch", 1f), showConfig);
    }

    @Override
    public void diffEffectHideAnim() {
        // With no setTo, this animates from the current values. Progress falls to 0 while pattern
        // holds and colorSwatch stays at 1.
        allFolmeAnim.to(new AnimState()
                .add("progress", 0f)
                .add("pattern", mPattern)
                .add("colorSwatch", 1f), hideConfig);
    }

    @Override
    public void startSameEffectLinkAnim() {
        // Starts from the stored progress and pattern, so the link continues from the previous
        // state. It ramps sameColorSwatch instead of colorSwatch.
        allFolmeAnim.setTo(new AnimState()
                .add("progress", mProgress)
                .add("pattern", mPattern)
                .add("sameColorSwatch", 0f))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", mPattern + rnd(0f, 1f))
                        .add("sameColorSwatch", 1f), nextConfig);
    }

    @Override
    public void fastUnlockAnim() {
        // Same start and target as diffEffectShowAnim, but with fastConfig and without
        // resetGlassAnim first.
        allFolmeAnim.setTo(new AnimState()
                .add("progress", 0.8f)
                .add("pattern", Math.random() * 10)
                .add("colorSwatch", 0f))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", mPattern + rnd(0f, 1f))
                        .add("colorSwatch", 1f), fastConfig);
    }

    @Override
    public void setLightScreenSpecial(AnimConfig config) {
        // Each set*Special mirrors the ease of one of this class's own configs, here
        // screenOnConfig. The mHashCode suffix gives this program's keys their own names inside a
        // shared config.
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 1.8f))
                .setSpecial("colorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 1.8f));
    }

    @Override
    public void setLinkShowSpecial(AnimConfig config) {
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 0.65f))
                .setSpecial("colorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 0.65f));
    }

    @Override
    public void setLinkHideSpecial(AnimConfig config) {
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 0.25f))
                .setSpecial("colorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 0.25f));
    }

    @Override
    public void setFSAodSpecial(AnimConfig config) {
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 1f))
                .setSpecial("colorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 1f));
    }

    @Override
    public void setLinkNextSpecial(AnimConfig config) {
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 1f))
                .setSpecial("sameColorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 1f));
    }

    @Override
    public void setFastUnlockSpecial(AnimConfig config) {
        config.setSpecial("progress" + mHashCode, EaseManager.getStyle(-2, 1f, 1.4f))
                .setSpecial("colorSwatch" + mHashCode, EaseManager.getStyle(-2, 1f, 1.4f));
    }

    @Override
    public void setLightScreenAnimState(AnimState fromState, AnimState toState) {
        // Mirrors startGlassAnim's values (progress 0.6 to 1, colorSwatch 0 to 1) but writes them
        // into caller-owned states.
        fromState.add("progress" + mHashCode, 0.6f)
                .add("pattern", Math.random() * 10)
                .add("colorSwatch", 0f);
        toState.add("progress" + mHashCode, 1f)
                .add("pattern", mPattern + rnd(-1f, 1f))
                .add("colorSwatch", 1f);
    }


    @Override
    public void setLinkShowState(AnimState fromState, AnimState toState) {
        // Mirrors diffEffectShowAnim: progress 0.8 to 1 and a forward pattern drift of [0, 1).
        fromState.add("progress" + mHashCode, 0.8f)
                .add("pattern", Math.random() * 10)
                .add("colorSwatch", 0f);
        toState.add("progress" + mHashCode, 1f)
                .add("pattern", mPattern + rnd(0f, 1f))
                .add("colorSwatch", 1f);
    }

    @Override
    public int getEffectType() {
        return 9;
    }
}
