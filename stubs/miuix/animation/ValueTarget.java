/*
 * Stand-in for the miuix animation library (outside code, not served): the value target behind
 * Folme. Each to() is a transition that moves its properties from their current values to the
 * state's, by spring or cubic ease-out, on an android.animation.TimeAnimator frame clock: one
 * onUpdate per frame per listener with every property of the transition, then onComplete. A later
 * to() takes over the properties it names, with their velocity. Listeners run on the calling
 * thread's Looper, or the main Looper when the caller has none.
 */
package miuix.animation;

import android.animation.TimeAnimator;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miuix.animation.base.AnimConfig;
import miuix.animation.base.AnimSpecialConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ValueProperty;
import miuix.animation.utils.EaseManager;

final class ValueTarget implements IStateStyle, IAnimTarget {
    private static final float DEFAULT_MIN_VISIBLE_CHANGE = 0.002f;
    private static final EaseManager.EaseStyle DEFAULT_EASE =
            EaseManager.getStyle(EaseManager.SPRING_PHY, 0.95, 0.35);
    /** Longest spring integration step, in seconds. */
    private static final double MAX_STEP = 0.004;

    /** A property's live value; a property never set starts at 0. */
    private static final class Value {
        float value;
        float velocity;
        float minVisibleChange = DEFAULT_MIN_VISIBLE_CHANGE;
    }

    private final Map<String, Value> mValues = new HashMap<>();
    private final List<Transition> mRunning = new ArrayList<>();

    @Override
    public synchronized void setMinVisibleChange(Object property, float minVisibleChange) {
        value(nameOf(property)).minVisibleChange = minVisibleChange;
    }

    @Override
    public IStateStyle setTo(Object state) {
        AnimState animState = (AnimState) state;
        synchronized (this) {
            for (String name : animState.keys()) {
                Value value = applyMinVisibleChange(animState, name);
                value.value = animState.getFloat(name);
                value.velocity = 0;
            }
        }
        return this;
    }

    @Override
    public IStateStyle setTo(Object... propertyAndValues) {
        return setTo(parse(propertyAndValues, new ArrayList<>()));
    }

    @Override
    public IStateStyle resetTo(Object state) {
        cancel();
        return setTo(state);
    }

    @Override
    public IStateStyle to(Object state, AnimConfig... configs) {
        start((AnimState) state, configs);
        return this;
    }

    @Override
    public IStateStyle to(Object... propertyAndValues) {
        List<AnimConfig> configs = new ArrayList<>();
        AnimState state = parse(propertyAndValues, configs);
        start(state, configs.toArray(new AnimConfig[0]));
        return this;
    }

    @Override
    public void cancel(Object... properties) {
        List<Transition> cancelled = new ArrayList<>();
        synchronized (this) {
            if (properties.length == 0) {
                for (Transition transition : mRunning) {
                    transition.finished = true;
                    for (Prop prop : transition.props) {
                        prop.value.velocity = 0;
                    }
                }
                cancelled.addAll(mRunning);
                mRunning.clear();
            } else {
                for (Object property : properties) {
                    String name = nameOf(property);
                    release(name, cancelled);
                    value(name).velocity = 0;
                }
            }
        }
        notifyCancel(cancelled);
    }

    private void start(AnimState state, AnimConfig[] configs) {
        Transition transition = new Transition(state);
        List<Transition> cancelled = new ArrayList<>();
        synchronized (this) {
            for (String name : state.keys()) {
                release(name, cancelled);
                Value value = applyMinVisibleChange(state, name);
                EaseManager.EaseStyle ease = null;
                for (AnimConfig config : configs) {
                    AnimSpecialConfig special = config.getSpecialConfig(name);
                    if (special != null && special.ease != null) {
                        ease = special.ease;
                    } else if (ease == null) {
                        ease = config.ease;
                    }
                    if (!Float.isNaN(config.fromSpeed)) {
                        value.velocity = config.fromSpeed;
                    }
                    if (special != null && special.velocity.length > 0) {
                        value.velocity = special.velocity[0];
                    }
                }
                transition.props.add(new Prop(name, value, state.getFloat(name),
                        ease != null ? ease : DEFAULT_EASE));
            }
            for (AnimConfig config : configs) {
                transition.listeners.addAll(config.listeners);
            }
            mRunning.add(transition);
        }
        notifyCancel(cancelled);
        onLooper(transition::begin);
    }

    /** Takes the property from the running transitions; those left empty end as cancelled. */
    private void release(String name, List<Transition> cancelled) {
        for (Iterator<Transition> it = mRunning.iterator(); it.hasNext(); ) {
            Transition transition = it.next();
            transition.props.removeIf(prop -> prop.name.equals(name));
            if (transition.props.isEmpty()) {
                transition.finished = true;
                it.remove();
                cancelled.add(transition);
            }
        }
    }

    private void notifyCancel(List<Transition> cancelled) {
        if (cancelled.isEmpty()) {
            return;
        }
        onLooper(() -> {
            for (Transition transition : cancelled) {
                for (TransitionListener listener : transition.listeners) {
                    listener.onCancel(transition.tag);
                }
            }
        });
    }

    private Value value(String name) {
        return mValues.computeIfAbsent(name, n -> new Value());
    }

    private Value applyMinVisibleChange(AnimState state, String name) {
        Value value = value(name);
        float minVisibleChange = state.getMinVisibleChange(name);
        if (minVisibleChange > 0) {
            value.minVisibleChange = minVisibleChange;
        }
        return value;
    }

    private static String nameOf(Object property) {
        return property instanceof ValueProperty
                ? ((ValueProperty) property).getName() : String.valueOf(property);
    }

    /** Reads (name or ValueProperty, number) pairs into a state and collects AnimConfig objects. */
    private static AnimState parse(Object[] args, List<AnimConfig> configs) {
        AnimState state = new AnimState();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof AnimConfig) {
                configs.add((AnimConfig) args[i]);
            } else if (i + 1 < args.length && args[i + 1] instanceof Number) {
                state.add(args[i], ((Number) args[i + 1]).doubleValue());
                i++;
            }
        }
        return state;
    }

    private static void onLooper(Runnable runnable) {
        if (Looper.myLooper() != null) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** One property of a transition, moving its live value towards the target. */
    private static final class Prop {
        final String name;
        final Value value;
        final float from;
        final float target;
        final EaseManager.EaseStyle ease;
        double elapsed;

        Prop(String name, Value value, float target, EaseManager.EaseStyle ease) {
            this.name = name;
            this.value = value;
            this.from = value.value;
            this.target = target;
            this.ease = ease;
        }

        /** Advances by dt seconds; returns true once settled on the target. */
        boolean step(double dt) {
            boolean settled;
            if (ease.style == EaseManager.CUBIC_OUT) {
                double duration = factor(0, 300) / 1000;
                elapsed += dt;
                double left = duration > 0 ? Math.max(0, 1 - elapsed / duration) : 0;
                value.value = (float) (target + (from - target) * left * left * left);
                value.velocity = duration > 0 ? (float) (3 * (target - from) * left * left / duration) : 0;
                settled = left == 0;
            } else {
                // Spring of mass 1: stiffness (2 pi / response)^2, damping 4 pi damping / response.
                double response = factor(1, 0.35);
                if (response <= 0) {
                    settled = true;
                } else {
                    double stiffness = Math.pow(2 * Math.PI / response, 2);
                    double damping = 4 * Math.PI * factor(0, 0.95) / response;
                    double x = value.value;
                    double v = value.velocity;
                    for (double rest = dt; rest > 0; rest -= MAX_STEP) {
                        double h = Math.min(MAX_STEP, rest);
                        v += (-stiffness * (x - target) - damping * v) * h;
                        x += v * h;
                    }
                    value.value = (float) x;
                    value.velocity = (float) v;
                    float minVisibleChange = value.minVisibleChange;
                    settled = Math.abs(x - target) < minVisibleChange
                            && Math.abs(v) < minVisibleChange * 60;
                }
            }
            if (settled) {
                value.value = target;
                value.velocity = 0;
            }
            return settled;
        }

        private double factor(int index, double fallback) {
            return ease.factors.length > index ? ease.factors[index] : fallback;
        }
    }

    /** One to() call: its properties, listeners and frame clock. */
    private final class Transition implements TimeAnimator.TimeListener {
        final Object tag;
        final List<Prop> props = new ArrayList<>();
        final Set<TransitionListener> listeners = new LinkedHashSet<>();
        boolean finished;

        Transition(Object tag) {
            this.tag = tag;
        }

        void begin() {
            synchronized (ValueTarget.this) {
                if (finished) {
                    return;
                }
            }
            for (TransitionListener listener : listeners) {
                listener.onBegin(tag);
            }
            TimeAnimator animator = new TimeAnimator();
            animator.setTimeListener(this);
            animator.start();
        }

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            List<UpdateInfo> updates = new ArrayList<>();
            boolean done = true;
            synchronized (ValueTarget.this) {
                if (finished) {
                    animation.cancel();
                    return;
                }
                // The start call reports a zero step; values move from the first frame on.
                if (deltaTime <= 0) {
                    return;
                }
                for (Prop prop : props) {
                    done &= prop.step(deltaTime / 1000.0);
                    updates.add(new UpdateInfo(prop.name, prop.value.value));
                }
                if (done) {
                    finished = true;
                    mRunning.remove(this);
                }
            }
            if (done) {
                animation.cancel();
            }
            if (!updates.isEmpty()) {
                for (TransitionListener listener : listeners) {
                    listener.onUpdate(tag, updates);
                }
            }
            if (done) {
                for (TransitionListener listener : listeners) {
                    listener.onComplete(tag);
                }
            }
        }
    }
}
