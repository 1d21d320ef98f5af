/*
 * Runs a 650 ms decelerating animation that lowers the video player's blur amount by writing blur
 * uniforms into the FastPlayer on every frame. startGlassAnim, which the parent's startAnim calls,
 * restarts the run from 0 to 1; resetGlassAnim only cancels it, so the last uniform values written
 * stay in effect.
 */
package com.miui.miwallpaper.animation;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.container.video.FastPlayerImpl;

public class BlurVideoAnimatorProgram extends GlassVideoAnimatorProgram {

    private final String TAG = getClass().getSimpleName();
    private static final float ANIMATION_GLASS_START = 0f;
    private static final float ANIMATION_GLASS_END = 1f;
    private final ValueAnimator mGlassAnimator = new ValueAnimator();

    public BlurVideoAnimatorProgram(FastPlayerImpl fastPlayer) {
        super(fastPlayer);
        mGlassAnimator.setDuration(650);
        mGlassAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mGlassAnimator.addUpdateListener(animator -> {
            float value = (float) animator.getAnimatedValue();
            FastPlayer fp = fastPlayer.mFastPlayer;
            float[] uBlurCenter = fastPlayer.uSaturnContrast;
            // The animated value 0 to 1 maps linearly onto a blur amount of 28 down to 8: at 0 it
            // is 28, at 0.5 it is 18, at 1 it is 8.
            float uBlurAmount = 28 - (value * 20);
            int uBlurCenterLocation = 2;
            int uBlurAmountLocation = 3;
            fp.setPoorBlurEffectUniform(uBlurCenter, uBlurAmount, uBlurCenterLocation, uBlurAmountLocation);
        });
    }

    @Override
    public void startGlassAnim() {
        // Cancelling first makes a repeated call restart the run from the start instead of
        // continuing the old one.
        if (mGlassAnimator.isRunning()) mGlassAnimator.cancel();
        mGlassAnimator.setFloatValues(ANIMATION_GLASS_START, ANIMATION_GLASS_END);
        mGlassAnimator.start();
    }

    @Override
    public void resetGlassAnim() {
        if (mGlassAnimator.isRunning()) mGlassAnimator.cancel();
    }

}
