/*
 * Stand-in for the miuix animation library (outside code, not served): keeps one value target per
 * key (keys equal by equals() share it) until it is cleaned.
 */
package miuix.animation;

import java.util.HashMap;
import java.util.Map;

public class Folme {
    private static final Map<Object, ValueTarget> TARGETS = new HashMap<>();

    public static IStateStyle useValue(Object key) {
        return target(key);
    }

    public static IAnimTarget getTarget(Object key) {
        return target(key);
    }

    /** Cancels each key's running transitions and drops its target. */
    public static void clean(Object... keys) {
        for (Object key : keys) {
            ValueTarget target;
            synchronized (TARGETS) {
                target = TARGETS.remove(key);
            }
            if (target != null) {
                target.cancel();
            }
        }
    }

    private static ValueTarget target(Object key) {
        synchronized (TARGETS) {
            return TARGETS.computeIfAbsent(key, k -> new ValueTarget());
        }
    }
}
