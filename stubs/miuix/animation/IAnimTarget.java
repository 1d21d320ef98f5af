/*
 * Stand-in for the miuix animation library (outside code, not served): the target behind
 * Folme.useValue, for settings that are not part of a state.
 */
package miuix.animation;

public interface IAnimTarget {
    /** A spring on this property ends once it is closer to its target than this. */
    void setMinVisibleChange(Object property, float minVisibleChange);
}
