/*
 * Device and system queries: an OS version code read through reflection on SystemProperties, CPU
 * and GPU tiers from DeviceUtils, a fixed device list, and a cached editor OS version read from
 * another app's metadata.
 */
package com.miui.miwallpaper.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.miui.miwallpaper.utils.ReflectUtil;

import miui.os.Build;

import miuix.device.DeviceUtils;

public class SystemUtil {
    private static final String TAG = "SystemUtil";
    public static final String MI_WALLPAPER_PACKAGE_NAME = "com.miui.miwallpaper";
    /**
     * Fixed at class load by matching Build.DEVICE against four device names.
     */
    public static final boolean IS_REVEAL_OFF_WHEN_SCREEN_OFF = "chenfeng".equals(Build.DEVICE)
            || "sapphire".equals(Build.DEVICE)
            || "rothko".equals(Build.DEVICE)
            || "goku".equals(Build.DEVICE);

    /**
     * -1 means not read yet. It is set on the first lookup that finds the package and reused
     * afterwards, but stays -1 when the package is missing, so the next call retries.
     */
    private static int mKeyguardEditorOsVersion = -1;

    /**
     * Returns 0 when the property is empty or not numeric, because parseInt throws and the
     * exception is caught.
     */
    public static int getOsMiuiVersionCode() {
        String property = getSystemProperties("ro.mi.os.version.code");
        int osMiuiVersionCode = 0;
        try {
            osMiuiVersionCode = Integer.parseInt(property);
        } catch (Exception e) {
            Log.e(TAG, "getMiuiVersionCode fail: ", e);
        }
        return osMiuiVersionCode;
    }

    /**
     * Calls get(key, "") reflectively, so a missing key and any reflection failure both yield "".
     */
    public static String getSystemProperties(String key) {
        String result = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Class<?>[] params = {String.class, String.class};
            Object[] value = {key, ""};
            result = ReflectUtil.callStaticObjectMethod(clazz, String.class, "get", params, value);
        } catch (Exception e) {
            Log.e(TAG, "getSystemProperties fail: ", e);
        }
        return result;
    }

    public static int getGpuLevel() {
        return DeviceUtils.getDeviceLevel(DeviceUtils.DEV_STANDARD_VERSION, DeviceUtils.TYPE_GPU);
    }

    public static int getCpuLevel() {
        return DeviceUtils.getDeviceLevel(DeviceUtils.DEV_STANDARD_VERSION, DeviceUtils.TYPE_CPU);
    }

    public static boolean isHighEndDevice() {
        return isHighGpu() && isHighCpu();
    }

    public static boolean isHighGpu() {
        // Level 2 counts as the high tier, and isHighEndDevice needs both CPU and GPU at that
        // level.
        return getGpuLevel() == 2;
    }

    public static boolean isHighCpu() {
        return getCpuLevel() == 2;
    }

    /**
     * Tests bits 4 to 7 of the version: (v & 0xF0) >= 0x30. For example, 0x31 passes, 0x2F fails,
     * and 0x130 passes because higher bits are masked. Metadata without the key, or no metadata at
     * all, caches 0 and returns false.
     */
    public static boolean isOS3KeyguardEditorAtLeast(Context context) {
        if (mKeyguardEditorOsVersion != -1) {
            return (mKeyguardEditorOsVersion & 0xF0) >= 0x30;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.miui.aod",
                    PackageManager.GET_META_DATA);
            mKeyguardEditorOsVersion = applicationInfo.metaData != null
                    ? applicationInfo.metaData.getInt("editor_os_version") : 0;
            return (mKeyguardEditorOsVersion & 0xF0) >= 0x30;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isOS3KeyguardEditor: error " + e.getMessage());
        }
        return false;
    }
}
