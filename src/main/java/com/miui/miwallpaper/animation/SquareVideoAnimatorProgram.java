/*
 * Animates a rectangular glass effect over a video for 2000 ms with decelerating easing. Each
 * update sends the player two vectors. In the first, X shrinks from 1.03 at value 0 to 1.0 at
 * value 1. The second carries the player's current square X scale and a height of 0.08 divided by
 * mMVPMatrix[5], both read fresh on every frame.
 */
package com.miui.miwallpaper.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import com.miui.miwallpaper.container.video.FastPlayerImpl;

public class SquareVideoAnimatorProgram extends GlassVideoAnimatorProgram {

    private static final String TAG = "NewGlassAnimatorProgram";
    protected static final float ANIMATION_GLASS_START = 0.0F;
    protected static final float ANIMATION_GLASS_END = 1.0F;
    private final ValueAnimator mGlassAnimator = new ValueAnimator();

    protected static final int GLASS_ANIM_DURATION = 2000;

    public SquareVideoAnimatorProgram(FastPlayerImpl fastPlayer) {
        super(fastPlayer);

        mGlassAnimator.setDuration(GLASS_ANIM_DURATION);
        mGlassAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        mGlassAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            fastPlayer.mFastPlayer.setRectGlassEffectUniform(
                    new float[]{1.03f - value * 0.03f, 1f, 0, 0},
                    new float[]{fastPlayer.mNowSquareScaleX, 0.08f / fastPlayer.mMVPMatrix[5], 0, 0}
            );
        });
        mGlassAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }


    @Override
    public void startGlassAnim() {
        // Cancelling first lets a restart always run again from 0 to 1.
        if (mGlassAnimator.isRunning()) {
            mGlassAnimator.cancel();
        }

        mGlassAnimator.setFloatValues(ANIMATION_GLASS_START, ANIMATION_GLASS_END);
        mGlassAnimator.start();
    }

    @Override
    public void resetGlassAnim() {
        // Only stops the animator; the last uniforms sent stay in place.
        if (mGlassAnimator.isRunning()) {
            mGlassAnimator.cancel();
        }
    }

}
