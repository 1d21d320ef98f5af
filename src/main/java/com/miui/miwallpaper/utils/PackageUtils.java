/*
 * Resolves who is calling, from a uid or the Binder calling pid, and reads boolean feature flags
 * that other installed packages publish as manifest meta-data. Each method is stateless and works
 * on its own. The three flag readers share one pattern: they fetch ApplicationInfo with
 * GET_META_DATA, read one boolean key that defaults to false, and log and return false when the
 * package or its meta-data is missing or any exception occurs. getCallingPkg builds on
 * getCallingProcessName, so its result only names a remote caller while a Binder call is being
 * handled.
 */
package com.miui.miwallpaper.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class PackageUtils {
    private static final String TAG = "MiuiWallpaper-PackageUtils";

    /**
     * A uid can be shared by several packages, so the first non-empty entry the package manager
     * returns is chosen. Null comes back when the context, the package manager or the uid yields
     * nothing.
     */
    public static String getPackageNameByUid(Context context, int uid) {
        if (context == null) {
            Log.e(TAG, "getPackageNameByUid fail ", new IllegalArgumentException("bad context"));
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null) {
                for (final String pkg : packages) {
                    if (!TextUtils.isEmpty(pkg)) {
                        return pkg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This is an exact, case-sensitive match against a fixed set. A null argument gives false
     * because equals is called on the literals and constants. Every name here is also in the
     * whitelist built in PermissionUtils.
     */
    public static boolean isMiuiApp(final String pkg) {
        return "com.android.thememanager".equals(pkg) ||
                WallpaperConstants.FASHION_GALLERY_PKG_NAME.equals(pkg) ||
                "com.miui.aod".equals(pkg) ||
                "com.miui.miwallpaper".equals(pkg) || "none".equals(pkg);
    }

    public static boolean getMiuiHomeEffectSwitchStatus(final Context context) {
        boolean res = false;
        // Launcher packages are tried in array order and the first one whose flag is true wins. A
        // later package is only reached after the earlier ones report false or fail.
        for (String str : WallpaperConstants.PACKAGE_NAME_LAUNCHER) {
            try {
                PackageManager pm = context.getPackageManager();
                @SuppressLint("WrongConstant") ApplicationInfo info = pm.getApplicationInfo(str, PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    res = info.metaData.getBoolean("wallpaperEffectSwitch", false);
                    if (res) {
                        miuix.util.Log.getLogcatLogger().info(TAG, "getMiuiHomeEffectSwitch from " + str + " res = " + res);
                        return res;
                    }
                    miuix.util.Log.getLogcatLogger().info(TAG, "getMiuiHomeEffectSwitch from " + str + " res = false");
                } else {
                    miuix.util.Log.getLogcatLogger().info(TAG, "getMiuiHomeEffectSwitchStatus from " + str + " fail because metaData is null");
                }

            } catch (Exception ex) {
                miuix.util.Log.w(TAG, "get meta data fail from " + str);
            }
        }
        // This line is reached only when no candidate reported true, so it always returns false
        // here.
        return res;
    }

    public static boolean getThemeManagerEffectSwitchStatus(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            @SuppressLint("WrongConstant") ApplicationInfo info = pm.getApplicationInfo("com.android.thememanager", PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // A bundle that exists but lacks the key also gives false, through the default
                // argument.
                boolean res = info.metaData.getBoolean("supportHomeEffect", false);
                miuix.util.Log.getLogcatLogger().info(TAG, "getThemeManagerEffectSwitchStatus from com.android.thememanager res = " + res);
                return res;
            }
            miuix.util.Log.getLogcatLogger().info(TAG, "getThemeManagerEffectSwitchStatus from com.android.thememanager fail because metaData is null");

        } catch (Exception ex) {
            miuix.util.Log.w(TAG, "get meta data fail from com.android.thememanager");
        }
        return false;
    }

    public static boolean getSystemUIEditorEffectSwitchStatus(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            @SuppressLint("WrongConstant") ApplicationInfo info = pm.getApplicationInfo("com.miui.aod", PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                boolean res = info.metaData.getBoolean("support_wallpaper_stream", false);
                miuix.util.Log.getLogcatLogger().info(TAG, "getSystemUIEditorEffectSwitchStatus from com.miui.aod res = " + res);
                return res;
            }
            miuix.util.Log.getLogcatLogger().info(TAG, "getSystemUIEditorEffectSwitchStatus from com.miui.aod fail because metaData is null");

        } catch (Exception ex) {
            miuix.util.Log.w(TAG, "get meta data fail from com.miui.aod");
        }
        return false;
    }

    public static String getCallingProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Outside an incoming Binder call this is the current process's own pid, so the match
        // would then be this app's own process name.
        int pid = Binder.getCallingPid();
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (procList != null) {
            // The running processes are scanned in order. Null is returned when the pid is not
            // listed, for example when the caller exited before the lookup.
            for (ActivityManager.RunningAppProcessInfo process : procList) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }

        LogXKt.w(TAG, "getCallingPackageByBinder not find pid=" + pid);

        return null;
    }

    public static String getCallingPkg(Context context) {
        /* 去掉多进程名中 ":" 之后的部分，得到包名 */
        String callingPkg = getCallingProcessName(context);
        if (TextUtils.isEmpty(callingPkg)) {
            return callingPkg;
        }
        // lastIndexOf cuts at the final colon, so "pkg.name:remote" becomes "pkg.name". A name
        // with no colon is returned unchanged, and so is a null or empty result from the lookup.
        int pos = callingPkg.lastIndexOf(":");
        if (pos < 0) {
            return callingPkg;
        }
        return callingPkg.substring(0, pos);
    }
}
