/*
 * Animates the 2D gradient effect (type 9) for screen-on, show, fast unlock, hide and same-effect
 * link. Screen-on, show and fast unlock cancel any running animation, jump to a start state and
 * ease to the finished gradient; hide eases from wherever the values are to progress 0. The shared
 * listener records the latest progress and pattern in fields, so the hide and link animations
 * continue from them, and it keeps isFolmeAnimIsRuning true from begin until complete or cancel.
 */
package com.miui.miwallpaper.opengl.gradient2D;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

/**
 * Drives the 2D gradient through one Folme value target: "progress" (0 plain wallpaper, 1 the
 * finished gradient), "pattern" (the noise layout) and "colorSwatch". Each update copies the
 * values into the GL program and redraws.
 */
public class Gradient2DAnimatorProgram extends GlassAnimatorProgram {
    private final Gradient2DAnimGLProgram mGradient2DAnimGLProgram;
    private final IStateStyle allFolmeAnim;
    private final AnimConfig screenOnConfig;
    private final AnimConfig showConfig;
    private final AnimConfig hideConfig;
    private final AnimConfig fastConfig;
    private final AnimConfig nextConfig;
    /**
     * Starts at 1, so a link animation before any other starts from the finished gradient.
     */
    private float mProgress = 1f;
    /**
     * Starts at a random layout in [0, 10), the same range each new animation picks from.
     */
    private float mPattern = (float) (Math.random() * 10);

    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
            super.onUpdate(toTag, update);
            // Each name is checked because not every state has all three values; the link
            // animation sets no colorSwatch, so it stays where it was.
            if (UpdateInfo.findByName(update, "progress") != null) {
                mProgress = UpdateInfo.findByName(update, "progress").getFloatValue();
                mGradient2DAnimGLProgram.animateNoiseProgress(mProgress);
            }
            if (UpdateInfo.findByName(update, "pattern") != null) {
                mPattern = UpdateInfo.findByName(update, "pattern").getFloatValue();
                mGradient2DAnimGLProgram.animateNoisePattern(mPattern);
            }
            if (UpdateInfo.findByName(update, "colorSwatch") != null) {
                mGradient2DAnimGLProgram.animateNoiseColorSwatch(UpdateInfo.findByName(update, "colorSwatch").getFloatValue());
            }
            // Redraws on every update, even one that carried none of the three names.
            refresh();
        }

        @Override
        public void onComplete(Object toTag) {
            super.onComplete(toTag);
            isFolmeAnimIsRuning = false;
        }

        @Override
        public void onCancel(Object toTag) {
            // Clears the flag here as well, so it drops when resetGlassAnim cancels a run.
            isFolmeAnimIsRuning = false;
        }
    };

    public Gradient2DAnimatorProgram(Gradient2DAnimGLProgram gl) {
        super(gl);
        mGradient2DAnimGLProgram = gl;
        // The name carries the creation time, so instances made at different milliseconds use
        // different value names.
        allFolmeAnim = Folme.useValue("allFolmeAnim" + System.currentTimeMillis());
        // Durations fed into the ease: screen-on is the longest at 1.8, hide the shortest at 0.25.
        screenOnConfig = config(1.8f);
        showConfig = config(0.65f);
        hideConfig = config(0.25f);
        fastConfig = config(1.4f);
        nextConfig = config(1f);
    }

    private AnimConfig config(float duration) {
        final AnimConfig config = new AnimConfig();
        // Every config carries the same listener, so any of these animations updates the GL
        // program and redraws.
        config.setEase(EaseManager.getStyle(-2, 1f, duration));
        config.addListeners(transitionListener);
        return config;
    }

    /**
     * A value in [min, max).
     */
    private float rnd(float min, float max) {
        // With Math.random() at 0.25, rnd(-1, 1) gives -1 + 0.25 * 2 = -0.5.
        return (float) (min + Math.random() * (max - min));
    }

    /**
     * From startProgress and a random layout to the finished gradient, the layout moving by
     * patternShift.
     */
    private void animate(float startProgress, float patternShift, AnimConfig config) {
        // Cancels the running animation before the jump to the start state.
        resetGlassAnim();
        final float pattern = (float) (Math.random() * 10);
        // setTo jumps at once and to eases from there; with startProgress 0.6, pattern 3.2 and
        // patternShift -0.5, progress eases 0.6 to 1, pattern 3.2 to 2.7 and colorSwatch 0 to 1.
        allFolmeAnim.setTo(new AnimState()
                        .add("progress", startProgress)
                        .add("pattern", pattern)
                        .add("colorSwatch", 0f))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", pattern + patternShift)
                        .add("colorSwatch", 1f), config);
    }

    @Override
    public void startGlassAnim() {
        // Screen-on starts lowest, at 0.6, and its layout may move either way.
        animate(0.6f, rnd(-1f, 1f), screenOnConfig);
    }

    @Override
    public void diffEffectShowAnim() {
        animate(0.8f, rnd(0f, 1f), showConfig);
    }

    @Override
    public void fastUnlockAnim() {
        animate(0.8f, rnd(0f, 1f), fastConfig);
    }

    @Override
    public void diffEffectHideAnim() {
        // From the current values; the layout holds while the gradient fades out.
        allFolmeAnim.to(new AnimState()
                .add("progress", 0f)
                .add("pattern", mPattern)
                .add("colorSwatch", 1f), hideConfig);
    }

    @Override
    public void startSameEffectLinkAnim() {
        resetGlassAnim();
        // Starts from the last recorded progress and pattern; after a full hide, progress eases 0
        // to 1 and the layout moves on by up to 1.
        allFolmeAnim.setTo(new AnimState()
                        .add("progress", mProgress)
                        .add("pattern", mPattern))
                .to(new AnimState()
                        .add("progress", 1f)
                        .add("pattern", mPattern + rnd(0f, 1f)), nextConfig);
    }

    @Override
    public void resetGlassAnim() {
        allFolmeAnim.cancel();
    }

    @Override
    public int getEffectType() {
        return 9;
    }
}
