/*
 * Stand-in for the miuix animation library (outside code, not served): a spring's stiffness and
 * damping ratio; it is androidx.dynamicanimation's SpringForce.
 */
package miuix.animation.physics;

public final class SpringForce {
    final androidx.dynamicanimation.animation.SpringForce mForce =
            new androidx.dynamicanimation.animation.SpringForce();

    public SpringForce setStiffness(float stiffness) {
        mForce.setStiffness(stiffness);
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        mForce.setDampingRatio(dampingRatio);
        return this;
    }
}
