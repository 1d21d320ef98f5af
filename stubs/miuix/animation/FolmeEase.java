/*
 * Stand-in for the miuix animation library (outside code, not served): shorthand ease styles.
 */
package miuix.animation;

import miuix.animation.utils.EaseManager;

public class FolmeEase {
    public static EaseManager.EaseStyle spring(float damping, float response) {
        return EaseManager.getStyle(EaseManager.SPRING_PHY, damping, response);
    }

    public static EaseManager.EaseStyle cubicOut(long duration) {
        return EaseManager.getStyle(EaseManager.CUBIC_OUT, duration);
    }
}
