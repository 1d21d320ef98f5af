/*
 * Answers `call` requests asking whether super wallpapers are supported; the other provider
 * operations return null or 0. After the same cached feature check used by the resource provider,
 * one method returns a support flag, the list label, the list-page intent action and the number of
 * configured ids. The MAML method returns only the support flag. Any other method, or a disabled
 * feature, gives an empty Bundle.
 */
package com.miui.superwallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class WallpaperProvider extends ContentProvider {
    private static final String TAG = "WallpaperProvider";
    private static final String METHOD_GET_SUPPORT_SUPER_WALLPAPER = "GET_SUPPORT_SUPER_WALLPAPER";
    private static final String METHOD_IS_SUPPORT_MAML_SUPPORT_WALLPAPER = "IS_SUPPORT_MAML_SUPER_WALLPAPER";
    private static final String KEY_SUPPORT_SUPER_WALLPAPER = "support_super_wallpaper";
    private static final String KEY_SUPPORT_SUPER_WALLPAPER_TITLE = "super_wallpaper_title";
    private static final String KEY_SUPPORT_SUPER_WALLPAPER_LIST_PAGE_ACTION = "super_wallpaper_list_page_action";
    private static final String KEY_SUPER_WALLPAPER_NUM = "super_wallpaper_num";

    public WallpaperProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        // When the feature is off, neither method sets the support flag, so callers reading it
        // with a default of false see no support.
        if (!SuperWallpaperUtils.enableSuperWallpaper(this.getContext())) {
            Log.i(TAG, "call method = " + method + ", but no support super wallpaper");
            return bundle;
        }
        Log.i(TAG, "call method = " + method);

        //判断是否支持超级壁纸
        if (method.equals(METHOD_GET_SUPPORT_SUPER_WALLPAPER)) {
            bundle.putBoolean(KEY_SUPPORT_SUPER_WALLPAPER, true);
            bundle.putString(KEY_SUPPORT_SUPER_WALLPAPER_TITLE,
                    getContext().getResources().getString(R.string.super_wallpaper_list_label));
            bundle.putString(KEY_SUPPORT_SUPER_WALLPAPER_LIST_PAGE_ACTION, "miui.intent.action.SUPER_WALLPAPER_LIST_PAGE");
            // The count is the raw length of the ids resource array.
            // `SuperWallpaperResourceProvider` drops the first entry below API 34, so on those
            // versions this number is one more than the records it returns.
            bundle.putInt(KEY_SUPER_WALLPAPER_NUM, getSuperWallpaperNum(getContext()));
            Log.d(TAG, "super wallpaper title = " + getContext().getResources().getString(R.string.super_wallpaper_list_label));
        } else if (METHOD_IS_SUPPORT_MAML_SUPPORT_WALLPAPER.equals(method)) {
            bundle.putBoolean(KEY_SUPPORT_SUPER_WALLPAPER, true);
        }

        return bundle;
    }

    /**
     * Reads the same ids array that drives the catalogue, so adding or removing an id there
     * changes this count.
     */
    public static int getSuperWallpaperNum(Context context) {
        return context.getResources().getStringArray(R.array.super_wallpaper_list_ids).length;
    }
}
