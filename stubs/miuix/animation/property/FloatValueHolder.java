/*
 * Stand-in for the miuix animation library (outside code, not served): the value a
 * physics.SpringAnimation drives; it is androidx.dynamicanimation's holder.
 */
package miuix.animation.property;

public class FloatValueHolder extends androidx.dynamicanimation.animation.FloatValueHolder {
}
