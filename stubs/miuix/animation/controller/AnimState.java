/*
 * Stand-in for the miuix animation library (outside code, not served): a set of named float
 * values to jump or animate to. Keys are names or ValueProperty objects, matched by name.
 */
package miuix.animation.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.property.ValueProperty;

public class AnimState {
    private final Map<String, Float> mValues = new LinkedHashMap<>();
    private final Map<String, Float> mMinVisibleChanges = new HashMap<>();

    public AnimState add(Object property, double value) {
        String name;
        if (property instanceof ValueProperty) {
            name = ((ValueProperty) property).getName();
            mMinVisibleChanges.put(name, ((ValueProperty) property).getMinVisibleChange());
        } else {
            name = String.valueOf(property);
        }
        mValues.put(name, (float) value);
        return this;
    }

    public void clear() {
        mValues.clear();
        mMinVisibleChanges.clear();
    }

    /** The value of the named property, 0 if it has none. */
    public float getFloat(String name) {
        Float value = mValues.get(name);
        return value == null ? 0f : value;
    }

    public List<String> keys() {
        return new ArrayList<>(mValues.keySet());
    }

    /** The minimum visible change a ValueProperty key gave, 0 if none. */
    public float getMinVisibleChange(String name) {
        Float change = mMinVisibleChanges.get(name);
        return change == null ? 0f : change;
    }
}
