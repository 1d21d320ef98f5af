/*
 * Stand-in for the miuix animation library (outside code, not served): one property's value in a
 * transition frame.
 */
package miuix.animation.listener;

import java.util.Collection;

public class UpdateInfo {
    public final String name;
    private final float mValue;

    public UpdateInfo(String name, float value) {
        this.name = name;
        mValue = value;
    }

    public float getFloatValue() {
        return mValue;
    }

    public static UpdateInfo findByName(Collection<UpdateInfo> updateList, String name) {
        for (UpdateInfo info : updateList) {
            if (info.name.equals(name)) {
                return info;
            }
        }
        return null;
    }
}
