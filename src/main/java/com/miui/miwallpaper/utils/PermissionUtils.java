/*
 * Decides whether a caller may read or write wallpaper data. A caller passes when it holds a named
 * permission, or when one of its packages is in a fixed whitelist or is flagged as a system app.
 * The whitelist lives in a nested holder class, so it is built once, on first use, from constants,
 * literals and an optional resource array.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Binder;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionUtils {

    private static final String TAG = "PermissionUtils";
    public static final String PERMISSION_READ_WALLPAPER = "hyper.permission.READ_WALLPAPER";

    /**
     * The JVM initializes this holder only when inWallpaperWhitelist first touches the field. The
     * application instance must already exist by then, because superWallpaperList reads resources
     * through it.
     */
    private static class WallpaperPkgHolder {
        private static final Set<String> mWallpaperWhileList = new HashSet<>();

        static {
            mWallpaperWhileList.addAll(Arrays.asList(WallpaperConstants.PACKAGE_NAME_LAUNCHER));
            mWallpaperWhileList.add("com.android.incallui");
            mWallpaperWhileList.add("com.android.systemui");
            mWallpaperWhileList.add("com.miui.aod");
            mWallpaperWhileList.add("com.android.thememanager");//theme manager
            mWallpaperWhileList.add(WallpaperConstants.FASHION_GALLERY_PKG_NAME);
            mWallpaperWhileList.add("com.android.deskclock");
            mWallpaperWhileList.add("com.miui.miwallpaper");
            mWallpaperWhileList.add("none");
            String[] superWallpaperListPackages = superWallpaperList();
            // A missing resource yields null and an empty array adds nothing, so in those cases
            // the whitelist holds only the fixed entries. The HashSet drops any duplicates.
            if (superWallpaperListPackages != null && superWallpaperListPackages.length > 0) {
                mWallpaperWhileList.addAll(Arrays.asList(superWallpaperListPackages));
            }
        }

        private static String[] superWallpaperList() {
            Context context = MiWallpaperApplication.getInstance();
            try {
                return context.getResources().getStringArray(R.array.super_wallpaper_list_packages);
            } catch (Resources.NotFoundException e) {
                LogXKt.e(TAG, "superWallpaperList ");
            }
            return null;
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canWriteHyperWallpaper(Context context, String callerPkgName) {
        return inWallpaperWhitelist(callerPkgName) || isSystemApp(context, callerPkgName);
    }

    private static boolean inWallpaperWhitelist(String callerPkgName) {
        return WallpaperPkgHolder.mWallpaperWhileList.contains(callerPkgName);
    }

    /**
     * Only FLAG_SYSTEM is tested. An unknown package name raises NameNotFoundException, which
     * becomes false.
     */
    public static boolean isSystemApp(Context context, String callerPkgName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(callerPkgName, 0);
            return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * checkCallingOrSelfPermission also grants when no IPC is in progress and this app holds the
     * permission. Otherwise the caller's packages are taken from its calling uid.
     */
    public static boolean checkReadWallpaperPermission(Context context) {
        return checkPermission(context, PERMISSION_READ_WALLPAPER) ||
                callingUidCanWrite(context);
    }

    /**
     * Every package sharing the calling uid is checked, and one passing package is enough. A uid
     * with no packages returns null here and so gives false.
     */
    private static boolean callingUidCanWrite(Context context) {
        String[] pkgs = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (pkgs == null) {
            return false;
        }
        for (String pkg : pkgs) {
            if (canWriteHyperWallpaper(context, pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This also relies on checkCallingOrSelfPermission, so when no IPC is in progress it reports
     * whether this app itself holds SET_WALLPAPER.
     */
    public static boolean checkSetWallpaperPermission(Context context) {
        return PermissionUtils.checkPermission(context, android.Manifest.permission.SET_WALLPAPER);
    }
}
