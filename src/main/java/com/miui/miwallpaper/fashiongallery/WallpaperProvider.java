/*
 * Serves lock-screen wallpaper requests from a fixed set of other apps through
 * ContentProvider.call; the table methods return null or 0. Each call checks the caller's package
 * against a static allow-list, logs the method, then dispatches on the method name. Handlers go to
 * keyguard helpers, the wallpaper service controller, system settings or default shared
 * preferences. Results come back in a Bundle under result_boolean, result_json, result_string or
 * wallpaper. An unknown method or a caught exception yields an empty Bundle rather than null.
 */
package com.miui.miwallpaper.fashiongallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;
import com.miui.miwallpaper.utils.WallpaperConstants;

import java.util.HashSet;
import java.util.Set;

import miuix.util.Log;

public class WallpaperProvider extends ContentProvider {
    private static final String TAG = "WallpaperProvider";

    /**
     * Allow-list of caller package names; only these get a non-null Bundle from call.
     */
    private static final Set<String> sPackageFilter = new HashSet<>();

    static {
        sPackageFilter.add("com.android.systemui");
        sPackageFilter.add("com.android.thememanager");
        sPackageFilter.add(WallpaperConstants.FASHION_GALLERY_PKG_NAME);
        sPackageFilter.add("com.miui.home");
        sPackageFilter.add("com.android.incallui");
        sPackageFilter.add("com.miui.gallery");
    }

    private static final String METHOD_GET_WALLPAPER_PREVIEW = "getMiuiWallpaperPreview";
    private static final String METHOD_SET_LOCK_WALLPAPER_PROVIDER_AUTHORITY = "setLockWallpaperAuthority";
    private static final String METHOD_SET_LOCK_SCREEN_MAGAZINE_STATUS = "SET_LOCK_SCREEN_MAGAZINE_STATUS";
    private static final String METHOD_GET_LOCK_WALLPAPER = "getLockWallpaper";
    private static final String METHOD_GET_LOCK_WALLPAPER_INFO = "getLockWallpaperInfo";
    private static final String METHOD_GET_LOCKSCREEN_PATH = "getLockScreenPath";
    private static final String METHOD_SET_LOCK_WALLPAPER_UPDATE_MINUTE = "setLockWallpaperUpdateMinute";

    private static final String EXTRAS_KEY_WHICH = "which";
    private static final String EXTRAS_KEY_SET_LOCK_SCREEN_MAGAZINE_STATUS = "status";

    private static final String METHOD_RESULT_BOOLEAN = "result_boolean";
    private static final String METHOD_RESULT_JSON = "result_json";
    private static final String METHOD_RESULT_STRING = "result_string";

    private static final String PREF_KEY_LOCK_WALLPAPER_PATH = "pref_key_lock_wallpaper_path";

    private Context mContext;

    @Override
    public boolean onCreate() {
        // Kept only for logging; the handlers below call getContext() directly.
        mContext = getContext();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String callingPkgName = getCallingPackage();
        // A null or unlisted calling package gets null before anything is logged, so rejected
        // calls leave no log line.
        if (!sPackageFilter.contains(callingPkgName)) {
            return null;
        }
        Log.getFullLogger(mContext).info(TAG, "call method = " + method + ", uid = " + Binder.getCallingUid()
                + ", pkg = " + callingPkgName);

        Bundle result = new Bundle();

        switch (method) {
            case METHOD_SET_LOCK_WALLPAPER_UPDATE_MINUTE:
                int minute;
                try {
                    // arg must be a decimal integer, e.g. "30" gives 30; a null or non-numeric arg
                    // throws, and the break returns a Bundle without result_boolean and skips
                    // syncUpdateTime.
                    minute = Integer.parseInt(arg);
                } catch (Exception e) {
                    Log.getFullLogger(mContext).error(TAG, "call METHOD_OPEN_SMART_HOME" + e.getMessage());
                    break;
                }
                KeyguardWallpaperHelper.getInstance().syncUpdateTime(minute);
                result.putBoolean(METHOD_RESULT_BOOLEAN, true);
                break;
            case METHOD_SET_LOCK_WALLPAPER_PROVIDER_AUTHORITY:
                // arg is passed through as the authority, and result_boolean reports whatever the
                // setting call returned.
                boolean isSucess = WallpaperAuthorityUtil.setWallpaperAuthoritySystemSetting(getContext(), arg);
                Log.getFullLogger(mContext).info(TAG, "call setWallpaperAuthority " + isSucess);
                result.putBoolean(METHOD_RESULT_BOOLEAN, isSucess);
                break;
            case METHOD_SET_LOCK_SCREEN_MAGAZINE_STATUS:
                boolean enable = extras.getBoolean(EXTRAS_KEY_SET_LOCK_SCREEN_MAGAZINE_STATUS, false);
                KeyguardWallpaperUtils.setLockScreenMagazineStatus(getContext(), enable);
                // Only enabling refreshes the last request time; disabling leaves it unchanged,
                // and this method sets no result key.
                if (enable) {
                    KeyguardWallpaperHelper.getInstance().updateLastRequestTime(System.currentTimeMillis());
                }
                break;
            case METHOD_GET_LOCK_WALLPAPER_INFO:
                WallpaperServiceController controller = WallpaperServiceController.getInstance();
                // In super save mode the Bundle goes back empty and the wallpaper info is never
                // read.
                if (controller.isSuperSaveModeOn()) {
                    return result;
                }

                try {
                    String lockWallpaperInfo = KeyguardWallpaperUtils.getCurrentWallpaperInfo(getContext());
                    // A null or empty info string leaves result_json absent, so callers must check
                    // for the key.
                    if (!TextUtils.isEmpty(lockWallpaperInfo)) {
                        result.putString(METHOD_RESULT_JSON, lockWallpaperInfo);
                    }
                } catch (Exception e) {
                    Log.getFullLogger(mContext).error(TAG, "call METHOD_GET_LOCK_WALLPAPER_INFO" + e.getMessage());
                }
                break;
            case METHOD_GET_WALLPAPER_PREVIEW:
            case METHOD_GET_LOCK_WALLPAPER:
                try {
                    WallpaperServiceController controller1 = WallpaperServiceController.getInstance();
                    // Folded means a foldable device whose fold manager exists and is not in
                    // large-screen mode; Bundle.EMPTY lets null extras fall back to the default,
                    // e.g. a folded phone with no extras gets which 8, and an unfolded one gets 2.
                    // An explicit "which" extra overrides both.
                    boolean isFolded = MiuiWallpaperManager.IS_FOLDABLE_DEVICE
                            && controller1.getFoldManager() != null
                            && !controller1.getFoldManager().isLargeScreenMode();
                    // 8: folded lock screen wallpaper, 2: lock screen wallpaper
                    int which = (extras != null ? extras : Bundle.EMPTY).getInt(EXTRAS_KEY_WHICH, isFolded ? 8 : 2);
                    // Both method names share this path and return the bitmap under "wallpaper";
                    // any exception leaves the Bundle empty.
                    result.putParcelable("wallpaper", controller1.getMiuiWallpaperBitmap(which, false));
                } catch (Exception e) {
                    Log.getFullLogger(mContext).error(TAG, "call METHOD_GET_LOCK_WALLPAPER " + e.getMessage());
                }
                break;
            case METHOD_GET_LOCKSCREEN_PATH:
                // The empty-string default means a missing preference yields no result_string key.
                String lockWallpaperPath = PreferenceUtils.getDefaultSharedPreferences(getContext())
                        .getString(PREF_KEY_LOCK_WALLPAPER_PATH, "");

                if (!TextUtils.isEmpty(lockWallpaperPath)) {
                    result.putString(METHOD_RESULT_STRING, lockWallpaperPath);
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No table data is served; every data-access method returns null or 0, and only call
        // returns data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
