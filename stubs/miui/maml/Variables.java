/*
 * Stand-in for the theme engine (not served): the named numbers a theme scene reads.
 */
package miui.maml;

import java.util.HashMap;

public class Variables {
    private final HashMap<String, Double> mNumbers = new HashMap<>();

    public synchronized void putNum(String name, double value) {
        mNumbers.put(name, value);
    }
}
