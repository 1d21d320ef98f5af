/*
 * Supplies the concrete search results for the special wallpapers. Each id listed in a
 * string-array resource maps to one result built from that wallpaper's own text array, icon and
 * intent, and one generic wallpaper-settings entry is appended last. Every intent targets one of
 * two settings activities. The updated activity is chosen when the package manager resolves it,
 * and the origin activity otherwise. All of this runs only when a feature flag is set and the
 * build is not international; otherwise the list stays empty.
 */
package com.miui.superwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;
import miui.util.FeatureParser;

public class SuperWPSettingsSearchProvider extends SettingsSearchProvider {
    private static final String TAG = "SuperWPSettingsSearchProvider";

    /**
     * These are extra keys that the target activity reads. package_name names the wallpaper's own
     * package, id its short id, from the entry point, and downgrade_package_name a fallback
     * package.
     */
    private static final String PARAMS_PACKAGE_NAME = "package_name";
    private static final String PARAMS_FROM = "from";
    private static final String PARAMS_DOWNGRADE_PACKAGE_NAME = "downgrade_package_name";
    private static final String PARAMS_ID = "id";

    private static final String VALUES_SEARCH_FROM = "search";

    private static final String VALUES_DOWNGRADE_PACKAGE_NAME = "com.miui.miwallpaper";
    private static final String VALUES_MARS_PACKAGE_NAME = "com.miui.miwallpaper.mars";
    private static final String VALUES_MARS_ID = "mars";
    private static final String VALUES_EARTH_PACKAGE_NAME = "com.miui.miwallpaper.earth";
    private static final String VALUES_EARTH_ID = "earth";
    private static final String VALUES_SATURN_PACKAGE_NAME = "com.miui.miwallpaper.saturn";
    private static final String VALUES_SATURN_ID = "saturn";
    private static final String VALUES_SNOWMOUNTAIN_PACKAGE_NAME = "com.miui.miwallpaper.snowmountain";
    private static final String VALUES_SNOWMOUNTAIN_ID = "snowmountain";
    private static final String VALUES_GEOMETRY_PACKAGE_NAME = "com.miui.miwallpaper.geometry";
    private static final String VALUES_GEOMETRY_ID = "geometry";
    private static final String VALUES_MOON_PACKAGE_NAME = "com.miui.miwallpaper.moon";
    private static final String VALUES_MOON_ID = "moon";

    private static final String UPDATED_SEARCH_PACKAGE_NAME = "com.android.thememanager";// wallpaper settings in Theme Manager
    private static final String UPDATED_SEARCH_CLASS_NAME = "com.android.thememanager.settings.ThemeAndWallpaperSettingActivity";

    private static final String ORIGIN_SEARCH_PACKAGE_NAME = "com.miui.miwallpaper"; //original Mi Wallpaper
    private static final String ORIGIN_SEARCH_CLASS_NAME = "com.miui.miwallpaper.activity.WallpaperSettingActivity";

    /**
     * This generic entry carries no extras. Both branches yield an empty action and an empty
     * extraMap, so its extras column is "".
     */
    public static ResultItemIntent buildSuperWPIntent(boolean manageWallpaperEnabled) {
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null);
    }

    /**
     * With manageWallpaperEnabled true, this targets the updated activity. Either way the action
     * is null, which becomes "", and four extras are attached. A fresh map is built on each call,
     * so results never share one.
     */
    public static ResultItemIntent buildMarsSuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_MARS_PACKAGE_NAME);
        extra.put(PARAMS_DOWNGRADE_PACKAGE_NAME, VALUES_DOWNGRADE_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_MARS_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    /**
     * Earth is the only builder here that omits downgrade_package_name, so its extras string has
     * three pairs instead of four.
     */
    public static ResultItemIntent buildEarthSuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_EARTH_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_EARTH_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    /**
     * Same pattern as Mars: package, downgrade package, source and id, with only the package and
     * id values differing.
     */
    public static ResultItemIntent buildSaturnSuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_SATURN_PACKAGE_NAME);
        extra.put(PARAMS_DOWNGRADE_PACKAGE_NAME, VALUES_DOWNGRADE_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_SATURN_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    public static ResultItemIntent buildSnowMountainSuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_SNOWMOUNTAIN_PACKAGE_NAME);
        extra.put(PARAMS_DOWNGRADE_PACKAGE_NAME, VALUES_DOWNGRADE_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_SNOWMOUNTAIN_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    public static ResultItemIntent buildGeometrySuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_GEOMETRY_PACKAGE_NAME);
        extra.put(PARAMS_DOWNGRADE_PACKAGE_NAME, VALUES_DOWNGRADE_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_GEOMETRY_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    public static ResultItemIntent buildMoonSuperWPIntent(boolean manageWallpaperEnabled) {
        Map<String, String> extra = new HashMap<>();

        extra.put(PARAMS_PACKAGE_NAME, VALUES_MOON_PACKAGE_NAME);
        extra.put(PARAMS_DOWNGRADE_PACKAGE_NAME, VALUES_DOWNGRADE_PACKAGE_NAME);
        extra.put(PARAMS_FROM, VALUES_SEARCH_FROM);
        extra.put(PARAMS_ID, VALUES_MOON_ID);
        return manageWallpaperEnabled ? new ResultItemIntent(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME, null, extra) : new ResultItemIntent(ORIGIN_SEARCH_PACKAGE_NAME, ORIGIN_SEARCH_CLASS_NAME, null, extra);
    }

    @Override
    public List<SearchResult> createSettingsSearchResults(Context context) {
        List<SearchResult> searchResults = new ArrayList<>();
        // Results are produced only when the support_aod feature reads true, with false when it is
        // absent, and the build is not international. Otherwise the empty list yields a cursor
        // with no rows.
        if (FeatureParser.getBoolean("support_aod", false) && !Build.IS_INTERNATIONAL_BUILD) {
            // This is an explicit intent to the updated activity. manageWallpaperEnabled is true
            // when at least one activity resolves under MATCH_DEFAULT_ONLY, and a null result
            // counts as none.
            Intent intent = new Intent();
            intent.setClassName(UPDATED_SEARCH_PACKAGE_NAME, UPDATED_SEARCH_CLASS_NAME);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean manageWallpaperEnabled = resolveInfos != null && resolveInfos.size() > 0;
            Resources resources = context.getResources();
            // The order of ids sets the order of rows. A repeated id adds a duplicate row, and an
            // id matching no case is logged and skipped.
            String[] ids = resources.getStringArray(R.array.super_wallpaper_list_ids);
            if (ids != null) {
                for (String id : ids) {
                    switch (id) {
                        case VALUES_MARS_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_mars, R.mipmap.mars_icon, buildMarsSuperWPIntent(manageWallpaperEnabled)));
                            break;
                        case VALUES_EARTH_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_earth, R.mipmap.earth_icon, buildEarthSuperWPIntent(manageWallpaperEnabled)));
                            break;
                        case VALUES_SATURN_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_saturn, R.mipmap.saturn_icon, buildSaturnSuperWPIntent(manageWallpaperEnabled)));
                            break;
                        case VALUES_SNOWMOUNTAIN_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_snowmountain, R.mipmap.snowmountain_icon, buildSnowMountainSuperWPIntent(manageWallpaperEnabled)));
                            break;
                        case VALUES_GEOMETRY_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_geometry, R.mipmap.geometry_icon, buildGeometrySuperWPIntent(manageWallpaperEnabled)));
                            break;
                        case VALUES_MOON_ID:
                            searchResults.add(new SearchResult(resources, R.array.settings_search_moon, R.mipmap.moon_icon, buildMoonSuperWPIntent(manageWallpaperEnabled)));
                            break;
                        default:
                            Log.e(TAG, "default, id do not match. id = " + id);
                            break;
                    }
                }
            }
            // The generic entry is always added last whenever the feature check passes, even if
            // ids is null or empty.
            searchResults.add(new SearchResult(resources, R.array.settings_search_superwp, R.drawable.mi_wallpaper, buildSuperWPIntent(manageWallpaperEnabled)));
        }
        return searchResults;
    }
}
