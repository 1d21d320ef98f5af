/*
 * Serves the super-wallpaper catalogue through `call`; the query, type, insert, delete and update
 * overrides only return null or 0. When the feature is enabled and the caller asks for all
 * resources, it finds every installed service that answers the super-wallpaper action. It then
 * builds two parallel arrays of records, plain and preview, from five string-array resources. The
 * banner and preview icons come from this app's drawables, named after each id. `setDataProperty`
 * then matches the resolved services by their "id" meta-data and package, and `fillLandData` adds
 * icons from the matched wallpaper package and per-position strings. Both arrays are returned in
 * one Bundle.
 */
package com.miui.superwallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.thememanager.settings.superwallpaper.activity.data.SuperWallpaperPreviewSummaryData;
import com.android.thememanager.settings.superwallpaper.activity.data.SuperWallpaperSummaryData;

import java.util.Arrays;
import java.util.List;

public class SuperWallpaperResourceProvider extends ContentProvider {
    private static final String TAG = SuperWallpaperResourceProvider.class.getSimpleName();
    public static final String METHOD_GET_SUPER_WALLPAPER_RESOURCE = "METHOD_GET_SUPER_WALLPAPER_RESOURCE";
    public static final String ARG_GET_SUPER_WALLPAPER_ALL_RESOURCE = "ARG_GET_SUPER_WALLPAPER_ALL_RESOURCE";
    public static final String RESULT_SUPER_WALLPAPER_DATA = "result_super_wallpaper_data";
    public static final String RESULT_SUPER_WALLPAPER_PREVIEW_DATA = "result_super_wallpaper_preview_data";
    /**
     * These two flags tell `getSuperWallpaperSummaryData` which array to build: 1 builds plain
     * summary records, and 2 builds preview records that also carry a preview icon.
     */
    private static final int SUPER_WALLPAPER_RESOURCE_BANNER_INDEX = 1;
    private static final int SUPER_WALLPAPER_RESOURCE_PREVIEW_INDEX = 2;

    public SuperWallpaperResourceProvider() {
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
        // The feature check is cached by `SuperWallpaperUtils` after its first call. When the
        // feature is off, the caller gets an empty Bundle, not null.
        if (!SuperWallpaperUtils.enableSuperWallpaper(getContext())) {
            Log.i(TAG, "call method = " + method + ", but no support super wallpaper");
            return bundle;
        }
        Log.i(TAG, "call method = " + method);
        // Both the method and the arg must match exactly. Any other pair skips the service lookup
        // and returns the empty Bundle.
        if (METHOD_GET_SUPER_WALLPAPER_RESOURCE.equals(method) &&
                ARG_GET_SUPER_WALLPAPER_ALL_RESOURCE.equals(arg)) {
            Intent wallpaperServiceIntent = new Intent("miui.service.wallpaper.SuperWallpaperService");
            // `GET_META_DATA` is needed so that `serviceInfo.metaData` is filled in. Without it,
            // `setDataProperty` would skip every service, because both of its passes require
            // non-null meta-data.
            List<ResolveInfo> resolveInfos = getContext()
                    .getPackageManager().queryIntentServices(wallpaperServiceIntent,
                            PackageManager.GET_META_DATA);
            SuperWallpaperSummaryData[] mSuerWallpaperSummaryData;
            SuperWallpaperPreviewSummaryData[] mSuerWallpaperPreviewSummaryData;
            // Both passes read the same resource arrays and the same resolved list, so index i
            // names the same wallpaper id in the plain array and in the preview array.
            mSuerWallpaperSummaryData = getSuperWallpaperSummaryData(getContext(), resolveInfos,
                    SUPER_WALLPAPER_RESOURCE_BANNER_INDEX);
            // The cast holds because flag 2 makes the method allocate a
            // `SuperWallpaperPreviewSummaryData` array. When the resource arrays disagree in
            // length, the null return passes through the cast unchanged.
            mSuerWallpaperPreviewSummaryData = (SuperWallpaperPreviewSummaryData[])
                    getSuperWallpaperSummaryData(getContext(), resolveInfos,
                            SUPER_WALLPAPER_RESOURCE_PREVIEW_INDEX);
            bundle.putParcelableArray(RESULT_SUPER_WALLPAPER_DATA, mSuerWallpaperSummaryData);
            bundle.putParcelableArray(RESULT_SUPER_WALLPAPER_PREVIEW_DATA, mSuerWallpaperPreviewSummaryData);
        }
        return bundle;
    }

    /**
     * 获取所有的原生data和预览data数据
     *
     * @param flag 判断是获取原生data还是预览data,如果是1就是原生data,如果是2就是预览data
     */
    private static SuperWallpaperSummaryData[] getSuperWallpaperSummaryData(Context context,
                                                                            List<ResolveInfo> resolveInfo, int flag) {
        // The five arrays are parallel: index i of each one describes the same wallpaper. If any
        // array is null or differs in length from the ids array, null is returned for either flag.
        Resources res = context.getResources();
        String[] idArray = res.getStringArray(R.array.super_wallpaper_list_ids);
        String[] titleArray = res.getStringArray(R.array.super_wallpaper_list_titles);
        String[] summariesArray = res.getStringArray(R.array.super_wallpaper_list_summaries);
        String[] packageArray = res.getStringArray(R.array.super_wallpaper_list_packages);
        String[] completePacgeArray = res.getStringArray(R.array.super_wallpaper_list_complete_packages);
        if (idArray == null || titleArray == null || summariesArray == null
                || packageArray == null || completePacgeArray == null
                || (idArray.length != titleArray.length
                || idArray.length != summariesArray.length
                || idArray.length != packageArray.length
                || idArray.length != completePacgeArray.length)) {
            Log.w(TAG, "info is error");
            return null;
        }
        // Below API 34, the first entry of every array is dropped, so 5 configured ids give 4
        // records. The length check runs before this trim, and it trims all five arrays alike, so
        // they stay equal in length.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            idArray = Arrays.copyOfRange(idArray, 1, idArray.length);
            titleArray = Arrays.copyOfRange(titleArray, 1, titleArray.length);
            summariesArray = Arrays.copyOfRange(summariesArray, 1, summariesArray.length);
            packageArray = Arrays.copyOfRange(packageArray, 1, packageArray.length);
            completePacgeArray = Arrays.copyOfRange(completePacgeArray, 1, completePacgeArray.length);
        }
        if (flag == SUPER_WALLPAPER_RESOURCE_BANNER_INDEX) {
            SuperWallpaperSummaryData[] superWallpaperSummaryData = new SuperWallpaperSummaryData[idArray.length];
            for (int i = 0; i < idArray.length; i++) {
                superWallpaperSummaryData[i] = new SuperWallpaperSummaryData();
                superWallpaperSummaryData[i].id = idArray[i];
                superWallpaperSummaryData[i].title = titleArray[i];
                superWallpaperSummaryData[i].summaries = summariesArray[i];
                superWallpaperSummaryData[i].packageName = packageArray[i];
                superWallpaperSummaryData[i].completePackageName = completePacgeArray[i];
                // The banner is looked up by the name "<id>_banner" in this app's package. If no
                // such drawable exists, `getResource` gives 0, and an Icon with resource id 0 is
                // still stored.
                int resId = getResource(context, idArray[i] + "_banner", "drawable");
                superWallpaperSummaryData[i].banner = Icon.createWithResource(context.getPackageName(), resId);
                // Fills installed-service details into entry i in place. It is passed the whole
                // array and the index rather than the single record.
                setDataProperty(context, resolveInfo, superWallpaperSummaryData, idArray, i, packageArray, completePacgeArray);
            }
            return superWallpaperSummaryData;
        } else if (flag == SUPER_WALLPAPER_RESOURCE_PREVIEW_INDEX) {
            // Preview records repeat the plain fields and add an "<id>_preview" drawable. The
            // array can go to `setDataProperty` and be returned under the base array type because
            // the preview record type is a subtype of the summary record.
            SuperWallpaperPreviewSummaryData[] superWallpaperPreviewSummaryData = new SuperWallpaperPreviewSummaryData[idArray.length];
            for (int i = 0; i < idArray.length; i++) {
                superWallpaperPreviewSummaryData[i] = new SuperWallpaperPreviewSummaryData();
                superWallpaperPreviewSummaryData[i].id = idArray[i];
                superWallpaperPreviewSummaryData[i].title = titleArray[i];
                superWallpaperPreviewSummaryData[i].summaries = summariesArray[i];
                superWallpaperPreviewSummaryData[i].packageName = packageArray[i];
                superWallpaperPreviewSummaryData[i].completePackageName = completePacgeArray[i];
                int resId = getResource(context, idArray[i] + "_banner", "drawable");
                superWallpaperPreviewSummaryData[i].banner = Icon.createWithResource(context.getPackageName(), resId);
                int previewResId = getResource(context, idArray[i] + "_preview", "drawable");
                superWallpaperPreviewSummaryData[i].preview = Icon.createWithResource(context.getPackageName(), previewResId);
                setDataProperty(context, resolveInfo, superWallpaperPreviewSummaryData, idArray, i, packageArray, completePacgeArray);
            }
            return superWallpaperPreviewSummaryData;
        }
        // Any flag other than 1 or 2 gives null.
        return null;
    }

    /**
     * Works in two passes over the resolved services for entry i. The first pass copies the desk
     * position count and the clock coordinates from a service whose "id" meta-data matches and
     * whose package is the short package name. The second pass picks the service that counts as
     * installed, preferring the complete package name to the short one. It then marks the entry
     * previewable and hands that service to `fillLandData`.
     */
    private static void setDataProperty(Context context, List<ResolveInfo> resolveInfoList,
                                        SuperWallpaperSummaryData[] superWallpaperSummaryData,
                                        String[] idArray, int i, String[] packageArray,
                                        String[] completePacgeArray) {
        boolean hasCompleteInstall = false;
        ResolveInfo completeInstallInfo = null;
        ResolveInfo packageInstallInfo = null;
        // With no resolved services, the record keeps its default `isCanPreview` and
        // `hasCompleteInstall` values and gets no land data.
        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            return;
        }
        for (ResolveInfo info : resolveInfoList) {
            String id;
            String infoPackageName;
            if (info.serviceInfo != null && info.serviceInfo.metaData != null) {
                id = info.serviceInfo.metaData.getString("id");
                infoPackageName = info.serviceInfo.packageName;
                // Services are matched by their "id" meta-data string, so a service in the right
                // package that declares another id is skipped.
                if (TextUtils.isEmpty(id) || !id.equals(idArray[i])) {
                    continue;
                }
                if (!TextUtils.isEmpty(infoPackageName) && infoPackageName.equals(packageArray[i])) {
                    // `Bundle.getInt` and `getFloat` return 0 for a missing key, so absent
                    // meta-data leaves zeros in the record rather than failing.
                    superWallpaperSummaryData[i].deskPositionCount = info.serviceInfo.metaData.getInt("desk_position_count");
                    superWallpaperSummaryData[i].aodClockPositionX = info.serviceInfo.metaData.getFloat("clock_position_x");
                    superWallpaperSummaryData[i].aodClockPositionY = info.serviceInfo.metaData.getFloat("clock_position_y");
                    superWallpaperSummaryData[i].aodDualClockPositionXAnchorRight = info.serviceInfo.metaData.getFloat("dual_clock_position_x_anchor_right");
                    superWallpaperSummaryData[i].aodDualClockPositionY = info.serviceInfo.metaData.getFloat("dual_clock_position_y");
                    break;
                }
            }
        }
        // Example: a list of [short-package match, complete-package match] first records the short
        // match, then finds the complete match, sets `hasCompleteInstall` and stops.
        for (ResolveInfo info : resolveInfoList) {
            if (info.serviceInfo == null || info.serviceInfo.metaData == null) {
                continue;
            }
            String id = info.serviceInfo.metaData.getString("id");
            if (TextUtils.isEmpty(id) || !id.equals(idArray[i])) {
                continue;
            }
            Log.d(TAG, "super wallpaper data packageName:" + info.serviceInfo.packageName + " completePackages:" + completePacgeArray[i] + " packages:" + packageArray[i]);
            String infoPackageName = info.serviceInfo.packageName;
            if (!TextUtils.isEmpty(infoPackageName)) {
                // A complete-package match ends the loop at once. A short-package match only
                // records the latest such service and keeps scanning in case a complete match
                // follows.
                if (infoPackageName.equals(completePacgeArray[i])) {
                    //优先完整包名
                    hasCompleteInstall = true;
                    completeInstallInfo = info;
                    break;
                } else if (infoPackageName.equals(packageArray[i])) {
                    packageInstallInfo = info;
                }
            }
        }
        // The entry is previewable when either kind of match was found.
        if (completeInstallInfo != null || packageInstallInfo != null) {
            superWallpaperSummaryData[i].isCanPreview = true;
            superWallpaperSummaryData[i].hasCompleteInstall = hasCompleteInstall;
            if (hasCompleteInstall) {
                // On a complete match, both names are overwritten with the service's package, so
                // the package check in `fillLandData` compares against the package that was
                // actually found.
                superWallpaperSummaryData[i].completePackageName = completeInstallInfo.serviceInfo.packageName;
                superWallpaperSummaryData[i].packageName = completeInstallInfo.serviceInfo.packageName;

            }
            Log.d(TAG, "super wallpaper data:" + superWallpaperSummaryData[i]);
            // When there is no complete match, `packageInstallInfo` is non-null here, because the
            // condition above required at least one of the two matches.
            fillLandData(context, hasCompleteInstall ? completeInstallInfo.serviceInfo : packageInstallInfo.serviceInfo, superWallpaperSummaryData[i]);
        }
    }


    /**
     * Builds `landData` from the chosen service. It stores the light and dark small lockscreen and
     * AOD previews as icons in the wallpaper's own package. When the desk position count is not 1,
     * it also stores per-position strings from this app and per-position light and dark banners
     * from the wallpaper package.
     */
    private static void fillLandData(Context context, ServiceInfo serviceInfo, SuperWallpaperSummaryData data) {
        if (serviceInfo == null || serviceInfo.metaData == null) {
            Log.w(TAG, "fillLandData serviceInfo is null");
            return;
        }
        // Coming from `setDataProperty`, `packageName` is either the short name that matched this
        // service or the package copied from it on a complete match. In both cases this check
        // passes.
        if (!data.packageName.equals(serviceInfo.packageName)) {
            return;
        }
        // Replaces any count copied in the first pass with the count of the chosen service. A
        // missing key gives 0.
        data.deskPositionCount = serviceInfo.metaData.getInt("desk_position_count");
        data.landData = new SuperWallpaperSummaryData.SuperWallpaperLandData();
        int resId = serviceInfo.metaData.getInt("lockscreen_small_preview");
        // These icons refer to resource ids inside the wallpaper package, read from its meta-data,
        // not to ids in this app.
        data.landData.lockscreenSmallPreview = Icon.createWithResource(data.packageName, resId);
        resId = serviceInfo.metaData.getInt("lockscreen_small_preview_dark");
        data.landData.lockscreenSmallPreviewDark = Icon.createWithResource(data.packageName, resId);

        resId = serviceInfo.metaData.getInt("aod_small_preview");
        data.landData.aodSmallPreview = Icon.createWithResource(data.packageName, resId);
        resId = serviceInfo.metaData.getInt("aod_small_preview_dark");
        data.landData.aodSmallPreviewDark = Icon.createWithResource(data.packageName, resId);
        // A count of 1 means a single position, so no per-position arrays are built. A count of 0
        // passes this check, allocates empty arrays, and the loop runs zero times.
        if (data.deskPositionCount == 1) {
            return;
        }
        data.landData.landDarkBanners = new Icon[data.deskPositionCount];
        data.landData.landLightBanners = new Icon[data.deskPositionCount];

        data.landData.landPositionData = new SuperWallpaperSummaryData.SuperWallpaperLandData.LandPositionData[data.deskPositionCount];
        // Example: id "x" with a count of 3 reads strings such as "x_view_height_0" through
        // "x_view_height_2" from this app. It also reads meta-data "position_preview_0" through
        // "position_preview_2", plus their "_dark" variants, for the banners.
        for (int i = 0; i < data.deskPositionCount; i++) {
            SuperWallpaperSummaryData.SuperWallpaperLandData.LandPositionData landData = new SuperWallpaperSummaryData.SuperWallpaperLandData.LandPositionData();
            landData.view_height = getString(context, data.id + "_view_height_" + i);
            landData.coordinate_longitude = getString(context, data.id + "_coordinate_longitude_" + i);
            landData.coordinate_latitude = getString(context, data.id + "_coordinate_latitude_" + i);
            landData.position_title = getString(context, data.id + "_position_title_" + i);
            landData.position_content = getString(context, data.id + "_position_content_" + i);
            data.landData.landPositionData[i] = landData;
            resId = serviceInfo.metaData.getInt("position_preview_" + i);
            data.landData.landLightBanners[i] = Icon.createWithResource(data.packageName, resId);
            resId = serviceInfo.metaData.getInt("position_preview_" + i + "_dark");
            data.landData.landDarkBanners[i] = Icon.createWithResource(data.packageName, resId);
        }
    }

    /**
     * Gives null when this app has no string resource with that name, since `getIdentifier`
     * returns 0 then.
     */
    private static String getString(Context context, String id) {
        int resId = getResource(context, id, "string");
        return resId == 0 ? null : context.getResources().getString(resId);
    }

    /**
     * Resolves a resource name of the given type in this app's own package. A result of 0 means
     * not found, and any exception is printed and also reported as 0.
     */
    private static int getResource(Context context, String key, String defType) {
        try {
            String wallpaperPkg = context.getPackageName();
            Resources res = context.getResources();
            int resId = res.getIdentifier(key, defType, wallpaperPkg);
            return resId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
