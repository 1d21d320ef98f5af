/*
 * Stand-in for the theme engine library's system-property helper (outside code, not served):
 * reads android.os.SystemProperties.
 */
package com.miui.maml.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return android.os.SystemProperties.getBoolean(key, defaultValue);
    }
}
