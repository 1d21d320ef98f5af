/*
 * Stand-in for the miuix animation library (outside code, not served): a named value with the
 * smallest change worth showing; it matches plain String keys of the same name.
 */
package miuix.animation.property;

public class ValueProperty {
    private final String mName;
    private final float mMinVisibleChange;

    public ValueProperty(String name, float minVisibleChange) {
        mName = name;
        mMinVisibleChange = minVisibleChange;
    }

    public String getName() {
        return mName;
    }

    public float getMinVisibleChange() {
        return mMinVisibleChange;
    }
}
