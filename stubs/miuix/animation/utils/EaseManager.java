/*
 * Stand-in for the miuix animation library (outside code, not served): ease styles. A style is a
 * physical spring with (damping, response) factors, or a cubic ease-out over a duration in ms.
 */
package miuix.animation.utils;

public class EaseManager {
    /** Spring with factors (damping ratio, response in seconds). */
    public static final int SPRING_PHY = -2;
    /** Cubic ease-out, 1-(1-t)^3, with factor (duration in ms). */
    public static final int CUBIC_OUT = 1;

    public static class EaseStyle {
        public final int style;
        public final double[] factors;

        public EaseStyle(int style, double... factors) {
            this.style = style;
            this.factors = factors;
        }
    }

    public static EaseStyle getStyle(int style, double... factors) {
        return new EaseStyle(style, factors);
    }
}
