/*
 * Drives a brightness effect on a video player by animating one float between 1 and 0 and pushing
 * each value to the player as a shader uniform. startRevealAnim animates from the current value
 * toward a target, while resetRevealAnim jumps straight to a value. Both cancel any running
 * animation first, so only one value change is in progress at a time.
 */
package com.miui.miwallpaper.animation;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import com.miui.miwallpaper.container.video.FastPlayerImpl;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;

public class RevealVideoAnimatorProgram {
    private final String TAG = this.getClass().getSimpleName();
    protected static final float ANIMATION_REVEAL_START = 1.0f;
    protected static final float ANIMATION_REVEAL_END = 0f;
    protected static final int SLEEP_ANIMATION_DURATION = 200;
    protected static final int AWAKE_ANIMATION_DURATION = 800;
    protected static final Interpolator CUBIC_EASE_OUT = new AnimImageWallpaperRenderer.CubicEaseOutInterpolator();
    private final ValueAnimator mRevealAnimator;
    /**
     * Volatile so that getRevealValue on another thread sees the latest value written by the
     * animator. It starts at 0 until set.
     */
    private volatile float mRevealValue;
    private FastPlayerImpl mFastPlayer;

    public RevealVideoAnimatorProgram(FastPlayerImpl fastPlayer) {
        mFastPlayer = fastPlayer;
        mRevealAnimator = new ValueAnimator();
        mRevealAnimator.setDuration(AWAKE_ANIMATION_DURATION);
        mRevealAnimator.setInterpolator(CUBIC_EASE_OUT);
        // On each frame, stores the animated value, sends it as the brightness uniform and asks
        // the inner player to render a paused frame.
        mRevealAnimator.addUpdateListener(animation -> {
            mRevealValue = (float) animation.getAnimatedValue();
            mFastPlayer.setBrightNessEffectUniform(mRevealValue, 0, 0);
            mFastPlayer.mFastPlayer.pauseRenderFrame();
        });
    }

    /**
     * true animates toward 0 over 800 ms and false toward 1 over 200 ms, always starting from the
     * current value, so an interrupted run continues without a jump.
     */
    public void startRevealAnim(boolean revealMode) {
        mFastPlayer.setBrightNessEffect(true);
        if (mRevealAnimator.isRunning()) {
            mRevealAnimator.cancel();
        }
        int duration;
        float endValue;
        if (revealMode) {
            duration = AWAKE_ANIMATION_DURATION;
            endValue = ANIMATION_REVEAL_END;
        } else {
            duration = SLEEP_ANIMATION_DURATION;
            endValue = ANIMATION_REVEAL_START;
        }
        // Already at the target, such as 0 with revealMode true, so the uniform is only reapplied
        // and no animation starts.
        if (mRevealValue == endValue) {
            mFastPlayer.setBrightNessEffectUniform(mRevealValue, 0, 0);
            return;
        }
        mRevealAnimator.setDuration(duration);
        mRevealAnimator.setFloatValues(mRevealValue, endValue);
        mRevealAnimator.start();
    }

    /**
     * awake jumps to 1, otherwise to 0, then renders that state once.
     */
    public void resetRevealAnim(boolean awake) {
        if (mRevealAnimator.isRunning()) {
            mRevealAnimator.cancel();
        }
        mRevealValue = awake ? ANIMATION_REVEAL_START : ANIMATION_REVEAL_END;
        mFastPlayer.setBrightNessEffectUniform(mRevealValue, 0, 0);
        mFastPlayer.pauseRenderFrame();
    }

    public float getRevealValue() {
        return mRevealValue;
    }
}
