/*
 * Stand-in for the system's build flags (outside code, not served): android.os.Build plus flags
 * read from the device's system properties.
 */
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static final boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.get("ro.product.mod_device", "").endsWith("_global");
    public static final boolean IS_MIUI_LITE_VERSION =
            SystemProperties.getBoolean("ro.config.low_ram", false);

    /** 1 is a low-end device for animations; the property names the level. */
    public static int getDeviceLevelForAnimation() {
        return SystemProperties.getInt("persist.sys.device_level", 2);
    }
}
