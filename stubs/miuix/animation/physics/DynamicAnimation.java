/*
 * Stand-in for the miuix animation library (outside code, not served): a physics animation of one
 * float value. It hands on to androidx.dynamicanimation, which runs on the main thread's frames.
 */
package miuix.animation.physics;

import java.util.HashMap;
import java.util.Map;

public abstract class DynamicAnimation {
    public interface OnAnimationUpdateListener {
        void onAnimationUpdate(DynamicAnimation animation, float value, float velocity);
    }

    final androidx.dynamicanimation.animation.DynamicAnimation<?> mAnimation;
    private final Map<OnAnimationUpdateListener,
            androidx.dynamicanimation.animation.DynamicAnimation.OnAnimationUpdateListener> mListeners =
            new HashMap<>();

    DynamicAnimation(androidx.dynamicanimation.animation.DynamicAnimation<?> animation) {
        mAnimation = animation;
    }

    public void addUpdateListener(OnAnimationUpdateListener listener) {
        androidx.dynamicanimation.animation.DynamicAnimation.OnAnimationUpdateListener forward =
                (animation, value, velocity) -> listener.onAnimationUpdate(this, value, velocity);
        mListeners.put(listener, forward);
        mAnimation.addUpdateListener(forward);
    }

    public void removeUpdateListener(OnAnimationUpdateListener listener) {
        androidx.dynamicanimation.animation.DynamicAnimation.OnAnimationUpdateListener forward =
                mListeners.remove(listener);
        if (forward != null) {
            mAnimation.removeUpdateListener(forward);
        }
    }

    public void setStartValue(float startValue) {
        mAnimation.setStartValue(startValue);
    }

    /** Changes smaller than this are not reported, and the animation ends within it. */
    public void setMinimumVisibleChange(float minimumVisibleChange) {
        mAnimation.setMinimumVisibleChange(minimumVisibleChange);
    }

    public boolean isRunning() {
        return mAnimation.isRunning();
    }

    public void cancel() {
        mAnimation.cancel();
    }
}
