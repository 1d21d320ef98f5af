/*
 * Stand-in for the miuix animation library (outside code, not served): hears a transition begin,
 * each frame's values, and its end. Callers subclass it and override what they need.
 */
package miuix.animation.listener;

import java.util.Collection;

public class TransitionListener {
    public void onBegin(Object toTag) {
    }

    public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
    }

    public void onComplete(Object toTag) {
    }

    public void onCancel(Object toTag) {
    }
}
