/*
 * Stand-in for the theme engine (not served): one named number of a scene's variables.
 */
package miui.maml.util;

import miui.maml.Variables;

public class IndexedNumberVariable {
    private final String mName;
    private final Variables mVariables;

    public IndexedNumberVariable(String name, Variables variables) {
        mName = name;
        mVariables = variables;
    }

    public void set(double value) {
        mVariables.putNum(mName, value);
    }
}
