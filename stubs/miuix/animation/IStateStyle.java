/*
 * Stand-in for the miuix animation library (outside code, not served): a set of named float values
 * that jump (setTo) or animate (to) to a state. A state is an AnimState, or (name, number) pairs
 * followed by AnimConfig objects.
 */
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IStateStyle {
    /** Jumps to the state without calling any listener. */
    IStateStyle setTo(Object state);

    IStateStyle setTo(Object... propertyAndValues);

    /** Cancels what runs, then jumps to the state. */
    IStateStyle resetTo(Object state);

    IStateStyle to(Object state, AnimConfig... configs);

    IStateStyle to(Object... propertyAndValues);

    /** Stops the named properties where they are, or all with no name. */
    void cancel(Object... properties);
}
