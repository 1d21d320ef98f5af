/*
 * Runs a 0-to-1 reveal of a glass shader over a video. The duration and easing are picked from the
 * player's shader id through MoruVideoAnimEnum. On each animator frame the value is stored in the
 * enum's static uReveal, and the chosen constant's run() pushes the matching uniforms to the
 * player.
 */
package com.miui.miwallpaper.animation;

import android.animation.ValueAnimator;
import android.util.Log;

import com.miui.miwallpaper.container.video.FastPlayerImpl;

public class MoruGlassVideoAnimatorProgram extends GlassVideoAnimatorProgram{

    private static final String TAG = "MoruGlassVideoAnimatorProgram";
    protected static final float ANIMATION_GLASS_START = 0.0F;
    protected static final float ANIMATION_GLASS_END = 1.0F;
    private final ValueAnimator mGlassAnimator = new ValueAnimator();
    private final long mAnimDuration;

    protected static final int GLASS_ANIM_DURATION = 3000;

    public MoruGlassVideoAnimatorProgram(FastPlayerImpl fastPlayer) {
        super(fastPlayer);

        MoruVideoAnimEnum moruAnim = MoruVideoAnimEnum.getMoruAnimById(fastPlayer.mShaderId);
        mAnimDuration = moruAnim.animDuration;
        mGlassAnimator.setDuration(mAnimDuration);
        mGlassAnimator.setInterpolator(moruAnim.interpolator);
        // These statics are shared by every instance, so the last program constructed decides
        // which player run() talks to. run() also reads moruGlassParam and uNormaScaleX, which
        // this class does not assign.
        MoruVideoAnimEnum.shaderId = fastPlayer.mShaderId;
        MoruVideoAnimEnum.fastPlayer = fastPlayer;
        mGlassAnimator.addUpdateListener(animation -> {
            MoruVideoAnimEnum.uReveal = (float) animation.getAnimatedValue();
            moruAnim.run();
        });
    }


    @Override
    public void startGlassAnim() {
        // Cancelling first lets a restart always begin again from 0.
        if (mGlassAnimator.isRunning()) {
            mGlassAnimator.cancel();
        }
        Log.d(TAG, "video start glass anim");
        // Every start applies the enum's animDuration. The enum's interpolator stays
        // in place.
        mGlassAnimator.setDuration(mAnimDuration);
        mGlassAnimator.setFloatValues(ANIMATION_GLASS_START, ANIMATION_GLASS_END);
        mGlassAnimator.start();
    }

    @Override
    public void resetGlassAnim() {
        // Cancel stops at the current value, so the last uniforms pushed stay applied.
        if (mGlassAnimator.isRunning()) {
            mGlassAnimator.cancel();
        }
    }

}
