/*
 * Stand-in for the miuix device-tier library (outside code, not served): the tiers are read from
 * the device's system properties.
 */
package miuix.device;

import android.os.SystemProperties;

public final class DeviceUtils {
    public static final int DEV_STANDARD_VERSION = 1;
    public static final int TYPE_CPU = 1;
    public static final int TYPE_GPU = 2;

    private DeviceUtils() {
    }

    /** 2 is high end, 1 middle, 0 low; a type's own property overrides the device's level. */
    public static int getDeviceLevel(int version, int type) {
        int level = SystemProperties.getInt("persist.sys.device_level", 2);
        if (type == TYPE_CPU) {
            return SystemProperties.getInt("persist.sys.device_level.cpu", level);
        }
        if (type == TYPE_GPU) {
            return SystemProperties.getInt("persist.sys.device_level.gpu", level);
        }
        return level;
    }

    public static boolean isMiuiMiddle() {
        return getDeviceLevel(DEV_STANDARD_VERSION, TYPE_CPU) == 1;
    }

    /** -1 when the device does not name one. */
    public static int getComputilityVersion() {
        return SystemProperties.getInt("ro.device.computility.version", -1);
    }

    /** -1 when the device does not name one. */
    public static int getComputilityLevel() {
        return SystemProperties.getInt("ro.device.computility.level", -1);
    }
}
