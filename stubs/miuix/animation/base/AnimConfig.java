/*
 * Stand-in for the miuix animation library (outside code, not served): how a transition runs:
 * the ease for all properties, per-property eases and start velocities, a start speed, and the
 * listeners that hear it.
 */
package miuix.animation.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class AnimConfig {
    public EaseManager.EaseStyle ease;
    /** Start velocity of every property; NaN keeps the velocity each property has. */
    public float fromSpeed = Float.NaN;
    public final List<TransitionListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AnimSpecialConfig> mSpecials = new ConcurrentHashMap<>();

    public AnimConfig setEase(EaseManager.EaseStyle ease) {
        this.ease = ease;
        return this;
    }

    public AnimConfig setSpecial(String property, EaseManager.EaseStyle ease, float... velocity) {
        mSpecials.put(property, new AnimSpecialConfig(ease, velocity));
        return this;
    }

    public AnimSpecialConfig getSpecialConfig(String property) {
        return mSpecials.get(property);
    }

    public AnimConfig setFromSpeed(float speed) {
        fromSpeed = speed;
        return this;
    }

    public AnimConfig addListeners(TransitionListener... listeners) {
        for (TransitionListener listener : listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
        return this;
    }

    public void clear() {
        ease = null;
        fromSpeed = Float.NaN;
        listeners.clear();
        mSpecials.clear();
    }
}
