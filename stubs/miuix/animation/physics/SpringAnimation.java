/*
 * Stand-in for the miuix animation library (outside code, not served): a spring that moves a
 * FloatValueHolder to a final position; it is androidx.dynamicanimation's SpringAnimation.
 */
package miuix.animation.physics;

import miuix.animation.property.FloatValueHolder;

public final class SpringAnimation extends DynamicAnimation {
    public SpringAnimation(FloatValueHolder floatValueHolder) {
        super(new androidx.dynamicanimation.animation.SpringAnimation(floatValueHolder));
    }

    public void setSpring(SpringForce force) {
        spring().setSpring(force.mForce);
    }

    /** Starts the spring, or moves the target of a running one. */
    public void animateToFinalPosition(float finalPosition) {
        spring().animateToFinalPosition(finalPosition);
    }

    private androidx.dynamicanimation.animation.SpringAnimation spring() {
        return (androidx.dynamicanimation.animation.SpringAnimation) mAnimation;
    }
}
