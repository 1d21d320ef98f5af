/*
 * Stand-in for the system's device-feature lookup (outside code, not served): a feature is the
 * device's system property "ro.feature.<name>", else the caller's default.
 */
package miui.util;

import android.os.SystemProperties;

public final class FeatureParser {
    private static final String PREFIX = "ro.feature.";

    private FeatureParser() {
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return SystemProperties.getBoolean(PREFIX + name, defaultValue);
    }

    public static int getInteger(String name, int defaultValue) {
        return SystemProperties.getInt(PREFIX + name, defaultValue);
    }
}
