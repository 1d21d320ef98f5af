/*
 * Stand-in for the miuix system-property helper (outside code, not served): reads
 * android.os.SystemProperties.
 */
package miuix.core.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key, String defaultValue) {
        return android.os.SystemProperties.get(key, defaultValue);
    }
}
