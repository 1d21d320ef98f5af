/*
 * Stand-in for the miuix animation library (outside code, not served): the ease and start
 * velocity set for one property of an AnimConfig.
 */
package miuix.animation.base;

import miuix.animation.utils.EaseManager;

public class AnimSpecialConfig {
    public final EaseManager.EaseStyle ease;
    public final float[] velocity;

    AnimSpecialConfig(EaseManager.EaseStyle ease, float[] velocity) {
        this.ease = ease;
        this.velocity = velocity;
    }
}
