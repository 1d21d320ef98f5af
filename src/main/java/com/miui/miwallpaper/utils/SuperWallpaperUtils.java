/*
 * Provides fixed data and checks for the built-in super wallpapers: their package names, their
 * component names, and lists that group them. queryCurrentInTimeSuperWallpaperDark decides from
 * the clock whether the dark variant applies now. It uses sunrise and sunset overrides stored in
 * Settings.Global, and falls back to per-component defaults. checkWallpaperScroll keeps the
 * "scroll with screen" setting in line with the current system wallpaper. It reads the wallpaper
 * type from MiuiWallpaperManagerService and changes the setting through SystemSettingUtils only
 * when the value actually differs.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.miui.miwallpaper.server.MiuiWallpaperManagerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import miuix.util.Log;

public class SuperWallpaperUtils {
    /**
     * Times here are seconds after midnight, the same unit queryCurrentInTimeSuperWallpaperDark
     * builds from hour and minute: 18000 is 05:00 and 75600 is 21:00.
     */
    public static final long SUPER_WALLPAPER_DEFAULT_SUNRISE = 18000;
    public static final long SUPER_WALLPAPER_DEFAULT_SUNSET = 75600;
    /**
     * The snow mountain wallpaper has its own defaults: 21600 is 06:00 and 68400 is 19:00.
     */
    public static final long SNOW_MOUNTAIN_SUPER_WALLPAPER_DEFAULT_SUNRISE = 21600;
    public static final long SNOW_MOUNTAIN_SUPER_WALLPAPER_DEFAULT_SUNSET = 68400;
    /**
     * Settings.Global keys. When one is set, its value overrides the default for every component,
     * snow mountain included.
     */
    public static final String WALLPAPER_SUNRISE = "wallpaper_sunrise";
    public static final String WALLPAPER_SUNSET = "wallpaper_sunset";

    public static final String SNOW_MOUNTAIN_PACKAGE_NAME = "com.miui.miwallpaper.snowmountain";
    public static final String GEOMETRY_PACKAGE_NAME = "com.miui.miwallpaper.geometry";
    public static final String SATURN_PACKAGE_NAME = "com.miui.miwallpaper.saturn";
    public static final String EARTH_PACKAGE_NAME = "com.miui.miwallpaper.earth";
    public static final String MARS_PACKAGE_NAME = "com.miui.miwallpaper.mars";
    public static final String MOON_PACKAGE_NAME = "com.miui.miwallpaper.moon";

    public static final ComponentName SNOW_MOUNTAIN_SUPER_WALLPAPER = new ComponentName(SNOW_MOUNTAIN_PACKAGE_NAME, "com.miui.miwallpaper.snowmountain.superwallpaper.SnowmountainSuperWallpaper");
    public static final ComponentName GEOMETRY_SUPER_WALLPAPER = new ComponentName(GEOMETRY_PACKAGE_NAME, "com.miui.miwallpaper.geometry.superwallpaper.GeometrySuperWallpaper");
    public static final ComponentName SATURN_SUPER_WALLPAPER = new ComponentName(SATURN_PACKAGE_NAME, "com.miui.miwallpaper.saturn.superwallpaper.SaturnSuperWallpaper");
    public static final ComponentName EARTH_SUPER_WALLPAPER = new ComponentName(EARTH_PACKAGE_NAME, "com.miui.miwallpaper.earth.superwallpaper.EarthSuperWallpaper");
    public static final ComponentName MARS_SUPER_WALLPAPER = new ComponentName(MARS_PACKAGE_NAME, "com.miui.miwallpaper.mars.superwallpaper.MarsSuperWallpaper");
    public static final ComponentName MOON_SUPER_WALLPAPER = new ComponentName(MOON_PACKAGE_NAME, "com.miui.miwallpaper.moon.superwallpaper.MoonSuperWallpaper");

    /**
     * These public, mutable lists are filled only by the static block below. Lookups use
     * List.contains, so they match by equals.
     */
    public static List<String> SUPER_WALLPAPER_PACKAGE_NAME_LIST = new ArrayList<>();
    public static List<ComponentName> SUPER_WALLPAPER_COMPONENT_LIST = new ArrayList<>();
    public static List<ComponentName> DARK_MODE_SUPER_WALLPAPER_LIST = new ArrayList<>();
    public static List<ComponentName> TIME_SUPER_WALLPAPER_LIST = new ArrayList<>();

    static {
        // The moon component appears in neither category list, but it is in
        // SUPER_WALLPAPER_COMPONENT_LIST with the other five.
        DARK_MODE_SUPER_WALLPAPER_LIST.add(GEOMETRY_SUPER_WALLPAPER);
        DARK_MODE_SUPER_WALLPAPER_LIST.add(EARTH_SUPER_WALLPAPER);
        DARK_MODE_SUPER_WALLPAPER_LIST.add(MARS_SUPER_WALLPAPER);
        TIME_SUPER_WALLPAPER_LIST.add(SNOW_MOUNTAIN_SUPER_WALLPAPER);
        TIME_SUPER_WALLPAPER_LIST.add(SATURN_SUPER_WALLPAPER);

        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(SNOW_MOUNTAIN_PACKAGE_NAME);
        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(GEOMETRY_PACKAGE_NAME);
        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(SATURN_PACKAGE_NAME);
        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(EARTH_PACKAGE_NAME);
        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(MARS_PACKAGE_NAME);
        SUPER_WALLPAPER_PACKAGE_NAME_LIST.add(MOON_PACKAGE_NAME);

        SUPER_WALLPAPER_COMPONENT_LIST.add(SNOW_MOUNTAIN_SUPER_WALLPAPER);
        SUPER_WALLPAPER_COMPONENT_LIST.add(GEOMETRY_SUPER_WALLPAPER);
        SUPER_WALLPAPER_COMPONENT_LIST.add(SATURN_SUPER_WALLPAPER);
        SUPER_WALLPAPER_COMPONENT_LIST.add(EARTH_SUPER_WALLPAPER);
        SUPER_WALLPAPER_COMPONENT_LIST.add(MARS_SUPER_WALLPAPER);
        SUPER_WALLPAPER_COMPONENT_LIST.add(MOON_SUPER_WALLPAPER);
    }

    /**
     * Returns true when the current local time falls outside the [sunrise, sunset) window. Only
     * the snow mountain component gets different fallback times; any other component, including
     * null, uses the general defaults.
     */
    public static boolean queryCurrentInTimeSuperWallpaperDark(Context context, ComponentName targetComponent) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long defaultSunRise, defaultSunSet;
        if (SNOW_MOUNTAIN_SUPER_WALLPAPER.equals(targetComponent)) {
            defaultSunRise = SNOW_MOUNTAIN_SUPER_WALLPAPER_DEFAULT_SUNRISE;
            defaultSunSet = SNOW_MOUNTAIN_SUPER_WALLPAPER_DEFAULT_SUNSET;
        } else {
            defaultSunRise = SUPER_WALLPAPER_DEFAULT_SUNRISE;
            defaultSunSet = SUPER_WALLPAPER_DEFAULT_SUNSET;
        }
        // Seconds are dropped, so the value is a whole number of minutes. For example, 22:30 gives
        // 22*3600 + 30*60 = 81000.
        long currentTimeSecond = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
        long sunrise = Settings.Global.getLong(context.getContentResolver(), WALLPAPER_SUNRISE, defaultSunRise);
        long sunset = Settings.Global.getLong(context.getContentResolver(), WALLPAPER_SUNSET, defaultSunSet);
        // With the defaults, 81000 >= 75600 returns true, and 04:59 (17940 < 18000) also returns
        // true. The window wraps over midnight because the two tests are joined by OR.
        return currentTimeSecond < sunrise || currentTimeSecond >= sunset;
    }

    /**
     * Three cases. A live wallpaper of type "super_wallpaper" forces scrolling on. No live
     * wallpaper on OS version 3 or later forces scrolling off. Any other live wallpaper, or an
     * older OS, leaves the setting alone.
     */
    public static void checkWallpaperScroll(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (wallpaperManager.getWallpaperInfo() != null) {
            boolean isSuperWallpaper = "super_wallpaper".equals(
                    MiuiWallpaperManagerService.getInstance().getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM));
            // The setting is written only when it differs, so repeated calls don't rewrite it or
            // repeat the log line.
            if (isSuperWallpaper && !SystemSettingUtils.isScrollWithScreen()) {
                Log.getFullLogger(context).info("MiuiWallpaperManager", "checkWallpaperScroll set scroll with screen");
                SystemSettingUtils.setScrollWithScreen(1);
            }
        } else if (SystemBuildUtil.isOs3AtLeast()) {
            if (SystemSettingUtils.isScrollWithScreen()) {
                Log.getFullLogger(context).info("MiuiWallpaperManager", "os3 disable scroll with screen");
                SystemSettingUtils.setScrollWithScreen(0);
            }
        }
    }

    /**
     * Exact string match against the six package names. Subpackages or prefixes don't count.
     */
    public static boolean isSuperWallpaperPackageName(String packageName) {
        return SUPER_WALLPAPER_PACKAGE_NAME_LIST.contains(packageName);
    }

    public static boolean isSuperWallpaperComponent(ComponentName component) {
        return SUPER_WALLPAPER_COMPONENT_LIST.contains(component);
    }
}
