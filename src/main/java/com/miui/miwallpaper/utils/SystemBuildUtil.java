/*
 * Answers device and OS capability questions for the wallpaper code: Android and OS version
 * checks, device-name matches, customized region ROMs, vendor wallpaper colour, and
 * computing-power tiers. Values that cost a system property or DeviceUtils lookup are cached in
 * static fields after the first call. Those fields use null or -1 to mean "not read yet". The two
 * public boolean constants are computed once, when the class loads. Version numbers come from
 * SystemSettingUtils, and capability tiers from miuix DeviceUtils.
 */
package com.miui.miwallpaper.utils;

import android.text.TextUtils;

import com.miui.miwallpaper.MiWallpaperApplication;

import java.math.BigInteger;
import java.security.MessageDigest;

import miui.os.Build;

import miuix.device.DeviceUtils;
import miuix.util.Log;

public class SystemBuildUtil {
    private static final String TAG = "MiuiWallpaper-SystemBuildUtil";
    /**
     * The computing-power version from which normalDeviceAtLeast trusts the numeric level instead
     * of the lite/middle flags.
     */
    private static final int COMPUTILITY_VERSION_2 = 2025;

    public static final boolean IS_ANDROID_V_AT_LEAST = isAndroidVAtLeast();

    private static final String CUSTOM_VENDOR_WALLPAPER_RO_KEY = "vendor.wallpaper.color.flag";
    private static final String CUSTOM_WALLPAPER_RO_KEY = "wallpaper.color.flag";

    private static final String CUSTOMIZED_REGION_KEY = "ro.miui.customized.region";
    private static final String[] CUSTOMIZED_REGION_N12 = {"lm_cr", "mx_telcel", "jp_sb"};
    private static final String[] CUSTOMIZED_REGION_N12A = {"lm_cr", "mx_telcel", "jp_kd"};

    private static Boolean isCustomizedRegionRom = null;
    private static String sCustomWpDeviceColor = null;

    /**
     * Evaluated once at class load. It compares the lowercase MD5 hex of the MIUI Build.DEVICE
     * bytes with a fixed digest, and also compares android.os.Build.DEVICE with four literal
     * names.
     */
    public static final boolean IS_SPECIAL_DEVICE_USING_LOW_LEVEL_ANIM =
            "bd9059497b4af2bb913a8522747af2de".equals(getMd5(Build.DEVICE.getBytes())) ||
                    "dizi".equals(android.os.Build.DEVICE) ||
                    "ruan".equals(android.os.Build.DEVICE) ||
                    "malachite".equals(android.os.Build.DEVICE) ||
                    "amethyst".equals(android.os.Build.DEVICE);

    private static int sComputilityLevel = -1;
    private static int sComputilityVersion = -1;
    private static Boolean sIsMiuiMiddleDevice = null;

    public static boolean isUseNewEglConfig() {
        return "taiko".equals(android.os.Build.DEVICE) ||
                "koto".equals(android.os.Build.DEVICE);
    }

    public static boolean isAndroidVAtLeast() {
        // The codename test also catches a preview build of the next release, whose SDK_INT still
        // equals the previous level.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || "VanillaIceCream".equals(android.os.Build.VERSION.CODENAME);
    }

    public static boolean isAndroidUAtLeast() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU
                || "UpsideDownCake".equals(android.os.Build.VERSION.CODENAME);
    }

    public static boolean isOsMiuiVersion1AtLeast() {
        return 1 <= SystemSettingUtils.getOsMiuiVersionCode();
    }

    public static boolean isOs2AtLeast() {
        return 2 <= SystemSettingUtils.getOsMiuiVersionCode();
    }

    public static boolean isOs3AtLeast() {
        return 3 <= SystemSettingUtils.getOsMiuiVersionCode();
    }

    /**
     * Reads the vendor property first and falls back to the second key only when the vendor value
     * is null or empty. The result, with null stored as "", is cached for the life of the process,
     * so later property changes are not seen.
     */
    public static String getCustomWpDeviceColor() {
        if (sCustomWpDeviceColor != null) {
            return sCustomWpDeviceColor;
        }
        String deviceColorValue = SystemSettingUtils.getSystemProperties(CUSTOM_VENDOR_WALLPAPER_RO_KEY);
        Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "getSystemProperties key: "
                + CUSTOM_VENDOR_WALLPAPER_RO_KEY + " value=" + deviceColorValue);
        if (TextUtils.isEmpty(deviceColorValue)) {
            deviceColorValue = SystemSettingUtils.getSystemProperties(CUSTOM_WALLPAPER_RO_KEY);
            Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "getSystemProperties key: "
                    + CUSTOM_WALLPAPER_RO_KEY + " value=" + deviceColorValue);
        }
        sCustomWpDeviceColor = deviceColorValue != null ? deviceColorValue : "";
        return sCustomWpDeviceColor;
    }

    /**
     * The cached Boolean is null until the first call. Only builds flagged IS_N12 or IS_N12A read
     * the region property, and each flag checks its own list; the two lists differ only in their
     * third entry.
     */
    public static Boolean isCustomizedRegionRom() {
        if (isCustomizedRegionRom != null) {
            return isCustomizedRegionRom;
        }
        if (SystemSettingUtils.IS_N12 || SystemSettingUtils.IS_N12A) {
            String customizedRegionValue = SystemSettingUtils.getSystemProperties(CUSTOMIZED_REGION_KEY);
            // contains uses TextUtils.equals, so a missing (null) property value just matches
            // nothing.
            isCustomizedRegionRom = (SystemSettingUtils.IS_N12 && contains(CUSTOMIZED_REGION_N12, customizedRegionValue))
                    || (SystemSettingUtils.IS_N12A && contains(CUSTOMIZED_REGION_N12A, customizedRegionValue));
            Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "customized.region="
                    + customizedRegionValue + ", " + isCustomizedRegionRom);
        } else {
            isCustomizedRegionRom = false;
            Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "customized.region="
                    + isCustomizedRegionRom);
        }
        return isCustomizedRegionRom;
    }

    public static boolean isMiui15AtLeast() {
        return 15 <= SystemSettingUtils.getMiuiVersionCode();
    }

    public static boolean isMiui15OrOS() {
        return isOsMiuiVersion1AtLeast() || isMiui15AtLeast();
    }

    /**
     * A lite build returns true straight away without touching the cache. Otherwise the
     * DeviceUtils middle-device answer is cached once.
     */
    public static boolean isMiuiLiteOrMiddleDevice() {
        if (Build.IS_MIUI_LITE_VERSION) {
            return true;
        }
        if (sIsMiuiMiddleDevice == null) {
            sIsMiuiMiddleDevice = DeviceUtils.isMiuiMiddle();
        }
        return sIsMiuiMiddleDevice;
    }

    /**
     * For example, version 2025 with level 3 returns false, while an older version returns true
     * unless the device is lite or middle.
     */
    public static boolean normalDeviceAtLeast() {
        int computilityVersion = getComputilityVersion();
        if (computilityVersion >= COMPUTILITY_VERSION_2) {
            int computilityLevel = getComputilityLevel();
            return computilityLevel >= 4;
        }
        return !isMiuiLiteOrMiddleDevice();
    }

    /**
     * -1 marks "not read". If DeviceUtils itself returns -1, the value is asked for again on each
     * call.
     */
    public static int getComputilityVersion() {
        if (sComputilityVersion == -1) {
            sComputilityVersion = DeviceUtils.getComputilityVersion();
        }
        return sComputilityVersion;
    }

    public static int getComputilityLevel() {
        if (sComputilityLevel == -1) {
            sComputilityLevel = DeviceUtils.getComputilityLevel();
        }
        return sComputilityLevel;
    }

    /**
     * BigInteger with signum 1 treats the digest as unsigned, and %032X left-pads with zeros to 32
     * hex digits. The result is lowercased to match the literal. On failure the error is logged
     * and an empty string is returned.
     */
    private static String getMd5(byte[] bytes) {
        String md5 = "";
        try {
            md5 = String.format("%1$032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception exception) {
            Log.getFullLogger(MiWallpaperApplication.getInstance()).error(TAG, "getMd5 fail", exception);
        }
        return md5.toLowerCase();
    }

    private static boolean contains(String[] array, String targetString) {
        for (String str : array) {
            if (TextUtils.equals(str, targetString)) {
                return true;
            }
        }
        return false;
    }

}
