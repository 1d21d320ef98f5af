/*
 * Reads and writes the system, secure and global settings, system properties and device capability
 * checks that the wallpaper code consults, mostly through the application instance's content
 * resolver. A few results are cached in static fields: the scroll-with-screen flag, the OS version
 * code, the doodle follow-all status and the last lock clock style. The scroll and doodle caches
 * start at -1 and are filled on first read, and each of those first reads also registers a content
 * observer that refreshes the cache later. Lock screen template JSON is read from one of two keys
 * with two layouts, chosen by whether the keyguard editor is at OS3 level. The editor-template
 * observer re-parses that JSON and, when flagged, recomputes the clock style and asks the
 * wallpaper manager service to correct colors.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.maml.util.SystemProperties;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.container.sensor.module.PresetVideoInfo;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.util.SystemUtil;

import miui.os.Build;
import miui.util.FeatureParser;

import miuix.device.DeviceUtils;
import miuix.provider.ExtraSettings;
import miuix.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemSettingUtils {

    public static final boolean IS_FOLD_DEVICE = MiuiWallpaperManager.IS_FOLD_DEVICE;
    public static final boolean IS_PAD_DEVICE = Build.IS_TABLET;

    public static final String POWER_SAVE_MODE = "POWER_SAVE_MODE_OPEN";
    public static final String SUPER_SAVE_POWER_MODE_ENABLE = "power_supersave_mode_open";
    public static final String MIUI_ANIMATION_RATE = "miui_home_animation_rate";
    public static final String DARK_MODE_ENABLE = "dark_mode_enable";
    public static final String USING_SUPER_WALLPAPER_AOD = "aod_using_super_wallpaper";
    public static final String AOD_MODE_ENABLE = "doze_always_on";
    public static final String AOD_STYLE_STATE = "linkage_state";
    public static final String SCREEN_OPTIMIZE_MODE = "screen_optimize_mode";
    public static final String COLOR_SPACE_MODE = "color_space_mode";
    public static final String DEFAULT_DISPLAY_COLOR_MODE = "default_display_color_mode";
    public static final String FLAG_LOCK_WALLPAPER_TYPE = "flag_lock_wallpaper_type";

    public static final String LOCK_WALLPAPER_CHANGED = "wallpaper_changed_2";
    public static final String HOME_WALLPAPER_CHANGED = "wallpaper_changed_1";

    public static final String MIUI_WALLPAPER_CONTENT_TYPE = "miui_wallpaper_content_type";

    public static final int SCREEN_OPTIMIZE_ADAPT = 1;
    public static final int SCREEN_OPTION_ENHANCE = 2;
    public static final int SCREEN_OPTION_STANDARD = 3;
    public static final int SCREEN_OPTION_EXPERT = 4;
    public static final int COLOR_SPACE_MODE_NATURE_MODE = 1;

    /**
     * Each device flag is an exact, case-sensitive comparison of Build.DEVICE against one
     * codename, evaluated once at class load.
     */
    public static final boolean IS_L18 = "zizhan".equals(Build.DEVICE);
    public static final boolean IS_N16T = "peridot".equals(Build.DEVICE);
    public static final boolean IS_N12 = "rothko".equals(Build.DEVICE);
    public static final boolean IS_N12A = "degas".equals(Build.DEVICE);
    public static final boolean IS_N18 = "goku".equals(Build.DEVICE);
    /**
     * Must stay below the device flags: static fields initialize in text order, so moving this
     * line above them would make isHardwareCanvas read them while they are still false.
     */
    public static final boolean IS_HARDWARE_CANVAS = isHardwareCanvas();

    /**
     * Same expression as NEED_ROTATE_WALLPAPER; both are true on a fold device or a tablet.
     */
    public static final boolean IS_TABLE_OR_FOLD = IS_FOLD_DEVICE || IS_PAD_DEVICE;

    public static final boolean NEED_ROTATE_WALLPAPER = IS_FOLD_DEVICE || IS_PAD_DEVICE;

    public static final String LS_TEMPLATE_DOODLE_SUPPORT = "lockscreen_template_doodle_text_support";
    public static final String SETTINGS_TEMPLATE_EDITOR_INFO = "constant_template_editor_info";
    private static final String TAG = "MiuiWallpaper-SystemSettingUtils";
    /**
     * Cached OS version code; -1 means no successful parse yet.
     */
    private static int sOsVersion = -1;

    public static final int HOME_ANIM_RATE_ELEGANT = 0;
    public static final int HOME_ANIM_RATE_BALANCED = 1;
    public static final int HOME_ANIM_RATE_FAST = 2;

    public static final int INITIAL_USER_SWITCH = 0;
    public static final int INITIAL_USER_SWITCH_DONE = 1;
    public static final int MIUI_INITIAL_USER_SWITCH_DONE = 2;
    private static final String KEY_INITIAL_USER_SWITCH = "initial_user_switch";

    public static final int MIUI_WALLPAPER_CONTENT_TYPE_SAME = 0;
    public static final int MIUI_WALLPAPER_CONTENT_TYPE_DIFFERENT = 1;
    public static final int MIUI_WALLPAPER_CONTENT_TYPE_TRIPARTITE = 2;
    public static final String SCROLL_DESKTOP_WALLPAPER = "pref_key_wallpaper_screen_scrolled_span";
    /**
     * Cached secure setting; -1 means not read yet, after which it holds the raw setting value
     * kept current by the observer.
     */
    private static int sIsScrollWithScreen = -1;
    /**
     * -1 until parseEditorTemplateInfo first runs, then 0 or 1.
     */
    private static int sDoodleAndFollowAllStatus = -1;
    private static final String KEY_SENSOR_TYPE_ALL_SCREEN_FRAME_COUNT = "sensor_type_all_screen_frame_count";
    private static final String KEY_SENSOR_TYPE_SMALL_SCREEN_FRAME_COUNT = "sensor_type_small_screen_frame_count";
    private static final String KEY_SENSOR_TYPE_STIFFNESS = "sensor_type_stiffness";
    /**
     * Compared against the string form of a system property, so only the exact text "true" counts.
     */
    private static final String TRUE = "true";
    /**
     * Makes sure the editor-template observer is registered at most once per process.
     */
    private static boolean sEditorTemplateObserverRegistered = false;

    /**
     * Only a stored value of exactly 1 counts; isSuperSavePowerModeOn, by contrast, accepts any
     * non-zero value, so a stored 2 reads as true there and false here.
     */
    public static boolean isPowerSave() {
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                POWER_SAVE_MODE, 0) == 1;
    }

    /**
     * Returns -1 when the setting has never been written.
     */
    public static int getAnimationRateValue() {
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                MIUI_ANIMATION_RATE, -1);
    }

    public static boolean isSuperSavePowerModeOn() {
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                SUPER_SAVE_POWER_MODE_ENABLE, 0) != 0;
    }

    public static boolean isAodModeOn() {
        return Settings.Secure.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                AOD_MODE_ENABLE, 0) != 0;
    }

    public static boolean isSuperWallpaperAODModeOn() {
        return Settings.Secure.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                USING_SUPER_WALLPAPER_AOD, 0) != 0;
    }

    /**
     * Defaults to 1, so an unset setting reports that the wallpaper is dimmed in dark mode.
     */
    public static boolean darkModeDimmingWallpaper() {
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                "darken_wallpaper_under_dark_mode", 1) == 1;
    }

    public static boolean isAodUsingSuperWallpaper() {
        return isAodModeOn() && isSuperWallpaperAODModeOn();
    }

    /**
     * The first call reads the setting and registers an observer; later calls only read the cached
     * field. Only a value of exactly 1 returns true.
     */
    public static boolean isScrollWithScreen() {
        if (sIsScrollWithScreen < 0) {
            Context ctx = MiWallpaperApplication.getInstance();
            sIsScrollWithScreen = getScrollWithScreenSettings(ctx);
            registerScrollWithScreenReceiver(ctx);
        }
        return sIsScrollWithScreen == 1;
    }

    private static int getScrollWithScreenSettings(Context ctx) {
        return Settings.Secure.getInt(ctx.getContentResolver(), SCROLL_DESKTOP_WALLPAPER, 0);
    }

    /**
     * Reads the same key from the global table rather than the secure one; -1 tells an absent
     * entry apart from a stored 0.
     */
    public static int oldVersionScreenScrollValue() {
        return Settings.Global.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                SCROLL_DESKTOP_WALLPAPER, -1);
    }

    public static void setScrollWithScreen(int value) {
        ContentResolver cr = MiWallpaperApplication.getInstance().getContentResolver();
        // Writing only on change means an equal value causes no write to the secure table.
        if (Settings.Secure.getInt(cr, SCROLL_DESKTOP_WALLPAPER, 0) != value) {
            Settings.Secure.putInt(cr, SCROLL_DESKTOP_WALLPAPER, value);
        }
    }

    public static void setMiuiSameWallpaperValue(int value) {
        Settings.Secure.putInt(MiWallpaperApplication.getInstance().getContentResolver(),
                MIUI_WALLPAPER_CONTENT_TYPE, value);
    }

    /**
     * Returns -1 when unset, which lies outside the MIUI_WALLPAPER_CONTENT_TYPE_* values.
     */
    public static int getMiuiSameWallpaperValue() {
        return Settings.Secure.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                MIUI_WALLPAPER_CONTENT_TYPE, -1);
    }

    /**
     * True on the lite build or when the animation device level equals 1.
     */
    public static boolean isLowEndDevice() {
        return Build.IS_MIUI_LITE_VERSION || Build.getDeviceLevelForAnimation() == 1;
    }

    /**
     * Both the GPU and the CPU level must equal 2; either one alone is not enough.
     */
    public static boolean isHighEndDevice() {
        return isHighGpu() && isHighCpu();
    }

    /**
     * Tablets are excluded even when they qualify as high end.
     */
    public static boolean isDeviceSupportGlassAnim() {
        return isHighEndDevice() && !Build.IS_TABLET;
    }

    public static int getGpuLevel() {
        return DeviceUtils.getDeviceLevel(DeviceUtils.DEV_STANDARD_VERSION, DeviceUtils.TYPE_GPU);
    }

    public static int getCpuLevel() {
        return DeviceUtils.getDeviceLevel(DeviceUtils.DEV_STANDARD_VERSION, DeviceUtils.TYPE_CPU);
    }

    public static boolean isHighGpu() {
        return getGpuLevel() == 2;
    }

    public static boolean isHighCpu() {
        return getCpuLevel() == 2;
    }

    public static boolean isLiteDevice() {
        return Build.IS_MIUI_LITE_VERSION;
    }

    /**
     * Masks uiMode down to its night bits, so other uiMode bits such as the device type do not
     * affect the result.
     */
    public static boolean isDarkMode(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isUserUnlocked() {
        UserManager userManager =
                (UserManager) MiWallpaperApplication.getInstance().getSystemService(Context.USER_SERVICE);
        return userManager.isUserUnlocked();
    }

    /**
     * Falls back to "" both when the property is absent (the default passed to get) and when the
     * reflective call throws, so callers cannot tell the two cases apart.
     */
    public static String getSystemProperties(String property) {
        String result = "";
        try {
            // Reaches the platform SystemProperties class by reflection and calls its static
            // get(String, String).
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] paramTypes = {String.class, String.class};
            Object[] params = {property, ""};
            result = ReflectUtil.callStaticObjectMethod(SystemProperties, String.class, "get", paramTypes,
                    params);
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "getSystemProperties fail: ", e);
        }
        return result;
    }

    /**
     * Not cached; returns 0 when the property is empty or not numeric, since the parse exception
     * is logged and swallowed.
     */
    public static int getMiuiVersionCode() {
        String property = getSystemProperties("ro.miui.ui.version.code");
        int value = 0;
        try {
            value = Integer.parseInt(property);
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "getMiuiVersionCode fail: ", e);
        }
        return value;
    }

    /**
     * Caches only a successful parse. On failure sOsVersion stays -1, so every later call reads
     * the property again, logs again and returns -1.
     */
    public static int getOsMiuiVersionCode() {
        if (sOsVersion < 0) {
            String property = getSystemProperties("ro.mi.os.version.code");
            try {
                sOsVersion = Integer.parseInt(property);
            } catch (Exception e) {
                Log.getLogcatLogger().error(TAG, "getMiuiVersionCode fail: ", e);
            }
        }
        return sOsVersion;
    }

    public static boolean isLargeScreen(Context context) {
        return isLargeScreen(context.getResources().getConfiguration());
    }

    /**
     * Matches SCREENLAYOUT_SIZE_LARGE exactly, so an xlarge layout returns false.
     */
    public static boolean isLargeScreen(Configuration configuration) {
        return (configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Defaults to -1 and requires exactly 1, so an unset or 0 value returns false.
     */
    public static boolean isLinkAgeAOD() {
        return Settings.Secure.getInt(
                MiWallpaperApplication.getInstance().getContentResolver(),
                AOD_STYLE_STATE, -1) == 1;
    }

    /**
     * Starts from the preset video's frame count (0 with no preset info). A non-preset file may
     * override it from the secure setting, but only with a positive value: preset 120 and stored 0
     * still give 120.
     */
    public static int getSensorVideoBigScreenFrameCount(Context ctx, int fileType) {
        PresetVideoInfo presetVideoInfo = PresetVideoUtils.getPresetVideoInfo();
        int frameCount = presetVideoInfo == null ? 0 : presetVideoInfo.getVideoFrameCount();
        // For preset files the setting is ignored entirely and the preset value is returned.
        if (MiuiWallpaperPathUtils.usePresetSensorFile(fileType)) {
            Log.getLogcatLogger().info(TAG, "getSensorVideoBigScreenFrameCount: use default, frameCount = " + frameCount);
        } else {
            int count = ExtraSettings.Secure.getInt(
                    ctx.getContentResolver(),
                    KEY_SENSOR_TYPE_ALL_SCREEN_FRAME_COUNT, frameCount);
            frameCount = count > 0 ? count : frameCount;
            Log.getLogcatLogger().info(TAG, "getSensorVideoBigScreenFrameCount: frameCount = " + frameCount);
        }
        return frameCount;
    }

    /**
     * Same override rule as the big screen frame count, using the preset stiffness: only a
     * positive stored value replaces it.
     */
    public static int getSensorVideoStiffness(Context ctx, int fileType) {
        PresetVideoInfo presetVideoInfo = PresetVideoUtils.getPresetVideoInfo();
        int stiffness = presetVideoInfo == null ? 0 : presetVideoInfo.getStiffness();
        if (MiuiWallpaperPathUtils.usePresetSensorFile(fileType)) {
            Log.getLogcatLogger().info(TAG, "getSensorVideoBigScreenFrameCount: use default, stiffness = " + stiffness);
        } else {
            int count = ExtraSettings.Secure.getInt(
                    ctx.getContentResolver(),
                    KEY_SENSOR_TYPE_STIFFNESS, stiffness);
            stiffness = count > 0 ? count : stiffness;
            Log.getLogcatLogger().info(TAG, "getSensorVideoBigScreenFrameCount: stiffness = " + stiffness);
        }
        return stiffness;
    }

    /**
     * Unlike the other two sensor readers, a stored 0 is accepted here: preset 60 and stored 0
     * give 0, while only a negative stored value keeps the preset.
     */
    public static int getSensorVideoSmallScreenFrameCount(Context ctx, int fileType) {
        PresetVideoInfo presetVideoInfo = PresetVideoUtils.getPresetVideoInfo();
        int frameCount = presetVideoInfo == null ? 0 : presetVideoInfo.getSmallScreenFrameCount();
        if (MiuiWallpaperPathUtils.usePresetSensorFile(fileType)) {
            Log.getLogcatLogger().info(TAG, "getSensorVideoSmallScreenFrameCount: use default, frameCount = " + frameCount);
        } else {
            int count = ExtraSettings.Secure.getInt(ctx.getContentResolver(),
                    KEY_SENSOR_TYPE_SMALL_SCREEN_FRAME_COUNT, frameCount);
            frameCount = count >= 0 ? count : frameCount;
            Log.getLogcatLogger().info(TAG, "getSensorVideoSmallScreenFrameCount: frameCount = " + frameCount);
        }
        return frameCount;
    }

    public static boolean getIsStandardMode() {
        return SystemProperties.getBoolean("ro.vendor.display.is_standard_mode", false);
    }

    public static boolean isCodecControlEnable(){
        return TRUE.equals(miuix.core.util.SystemProperties.get("ro.vendor.codec.resourcectl.enable", ""));
    }

    /**
     * The fallback comes from the device feature configuration and is -1 if the device defines no
     * default display color mode.
     */
    public static int getScreenOptimizeMode() {
        int defaultValue = FeatureParser.getInteger(DEFAULT_DISPLAY_COLOR_MODE, -1);
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                SystemSettingUtils.SCREEN_OPTIMIZE_MODE, defaultValue);
    }

    public static int getColorSpaceMode() {
        return Settings.System.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                SystemSettingUtils.COLOR_SPACE_MODE, -1);
    }

    public static boolean getIsScreenWideColorGamut(Context context) {
        return context.getResources().getConfiguration().isScreenWideColorGamut();
    }

    /**
     * Runs once during static initialization and logs the three flags it combines.
     */
    private static boolean isHardwareCanvas() {
        Log.Facade logger = Log.getFullLogger(MiWallpaperApplication.getInstance());
        logger.info(TAG, "isHardwareCanvas: IS_N16T=" + IS_N16T +
                " IS_N12=" + IS_N12 +
                " IS_N12A=" + IS_N12A
        );
        return IS_N16T || IS_N12 || IS_N12A;
    }

    /**
     * The key is built per target: which 1 writes wallpaper_effect_type_1, so each target keeps
     * its own value.
     */
    public static void setWallpaperEffectType(int which, int effectType) {
        Settings.Secure.putInt(MiWallpaperApplication.getInstance().getContentResolver(),
                "wallpaper_effect_type_" + which, effectType);
    }

    /**
     * Defaults to 0 when nothing was stored for this target.
     */
    public static int getWallpaperEffectType(int which) {
        return Settings.Secure.getInt(MiWallpaperApplication.getInstance().getContentResolver(),
                "wallpaper_effect_type_" + which, 0);
    }

    /**
     * Writes 0, which is also the value getWallpaperEffectType returns for an unset key, so after
     * a reset isCurrentUseEffect reports false.
     */
    public static void resetWallpaperEffectType(int which) {
        Settings.Secure.putInt(MiWallpaperApplication.getInstance().getContentResolver(),
                "wallpaper_effect_type_" + which, 0);
    }

    public static void setFlagLockWallpaperType(String type) {
        Settings.Secure.putString(MiWallpaperApplication.getInstance().getContentResolver(),
                FLAG_LOCK_WALLPAPER_TYPE, type);
    }

    public static String getFlagLockWallpaperType() {
        return Settings.Secure.getString(MiWallpaperApplication.getInstance().getContentResolver(),
                FLAG_LOCK_WALLPAPER_TYPE);
    }

    /**
     * which is a bitmask: with both FLAG_SYSTEM (1) and FLAG_LOCK (2), i.e. 3, the same package is
     * written under both keys.
     */
    public static void markWallpaperChangePackage(int which, String packageName) {
        Log.getFullLogger(MiWallpaperApplication.getInstance())
                .info(TAG, "wallpaper changed by " + packageName + " which=" + which);
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            Settings.Secure.putString(MiWallpaperApplication.getInstance().getContentResolver(),
                    LOCK_WALLPAPER_CHANGED, packageName);
        }
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            Settings.Secure.putString(MiWallpaperApplication.getInstance().getContentResolver(),
                    HOME_WALLPAPER_CHANGED, packageName);
        }
    }

    /**
     * When both bits are set, the home key is read last and its value wins. An empty or missing
     * entry is reported as "none", never null.
     */
    public static String getWallpaperChangePackage(int which) {
        String packageName = null;
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            packageName = Settings.Secure.getString(MiWallpaperApplication.getInstance().getContentResolver(),
                    LOCK_WALLPAPER_CHANGED);
        }
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            packageName = Settings.Secure.getString(MiWallpaperApplication.getInstance().getContentResolver(),
                    HOME_WALLPAPER_CHANGED);
        }
        return TextUtils.isEmpty(packageName) ? "none" : packageName;
    }

    public static void setIsSupportWallpaperMatting(int which, boolean isSupported) {
        Settings.Secure.putInt(MiWallpaperApplication.getInstance().getContentResolver(),
                "wallpaper_matting_support_" + which, isSupported ? 1 : 0);
    }

    /**
     * Does nothing before OS2 or when the lock bit is absent. The parameter is inverted: disable
     * true stores 0, and false stores 1.
     */
    public static void setDoodleTextEnable(int which, boolean disable) {
        if (!SystemBuildUtil.isOs2AtLeast() || (which & WallpaperManager.FLAG_LOCK) == 0) {
            return;
        }
        ContentResolver cr = MiWallpaperApplication.getInstance().getContentResolver();
        int value = disable ? 0 : 1;
        // Skips the write when the stored value already matches; an unset key counts as 0.
        if (value != Settings.Secure.getInt(cr, LS_TEMPLATE_DOODLE_SUPPORT, 0)) {
            Settings.Secure.putInt(cr, LS_TEMPLATE_DOODLE_SUPPORT, value);
        }
    }

    /**
     * Last value produced by getLockClockStyleType; the editor observer treats null as a sign that
     * the style must be recomputed.
     */
    private static String sLockScreenInfo;
    /**
     * Set from outside and consumed, then cleared, by the editor-template observer.
     */
    private static boolean sEditorTemplateNeedCorrect;

    /**
     * Picks the settings key by editor level and extracts clockInfo.templateId, nested under
     * lockscreenInfo for the OS3 editor and at the root otherwise. Whatever is returned is also
     * stored in sLockScreenInfo.
     */
    public static String getLockClockStyleType() {
        Context context = MiWallpaperApplication.getInstance();
        boolean os3Editor = SystemUtil.isOS3KeyguardEditorAtLeast(context);
        String key = os3Editor ? SETTINGS_TEMPLATE_EDITOR_INFO
                : "constant_lockscreen_info";
        String lockScreenInfo = Settings.Secure.getString(context.getContentResolver(), key);
        final String DEFAULT = "classic";
        // With no stored value, the OS3 editor path returns null and registers the template
        // observer so a later write can recompute the style; older editors fall back to "classic".
        if (null == lockScreenInfo) {
            if (SystemUtil.isOS3KeyguardEditorAtLeast(context)) {
                registerEditorTemplateInfo(context);
            } else {
                lockScreenInfo = DEFAULT;
            }
        } else {
            try {
                // If lockscreenInfo or clockInfo is missing here, lockScreenInfo keeps the raw
                // setting string. A JSONException likewise leaves the raw string in place.
                if (os3Editor) {
                    JSONObject json = new JSONObject(lockScreenInfo);
                    JSONObject lockscreenInfoJson = json.optJSONObject("lockscreenInfo");
                    JSONObject clockJson = null;
                    if (lockscreenInfoJson != null) {
                        clockJson = lockscreenInfoJson.optJSONObject("clockInfo");
                    }
                    if (clockJson != null) {
                        lockScreenInfo = clockJson.getString("templateId");
                    }
                } else {
                    JSONObject json = new JSONObject(lockScreenInfo);
                    JSONObject clockJson = json.getJSONObject("clockInfo");
                    lockScreenInfo = clockJson.getString("templateId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "getLockClockStyleType, lockScreenInfo = " + lockScreenInfo);
        sLockScreenInfo = lockScreenInfo;
        return lockScreenInfo;
    }

    /**
     * Returns {clockStyle, alignment}, each -1 when its JSON object is missing. A missing key
     * inside an object that is present throws, and then the default array is returned.
     */
    public static int[] getLockScreenInfo() {
        Context context = MiWallpaperApplication.getInstance();
        boolean os3Editor = SystemUtil.isOS3KeyguardEditorAtLeast(context);
        String key = os3Editor ? SETTINGS_TEMPLATE_EDITOR_INFO
                : "constant_lockscreen_info";
        String lockScreenInfo =
                Settings.Secure.getString(
                        context.getContentResolver(), key);
        if (null != lockScreenInfo) {
            try {
                int lockScreenClockStyle = -1;
                int alignmentType = -1;
                JSONObject json = new JSONObject(lockScreenInfo);
                JSONObject clockJson = null;
                JSONObject signatureJson = null;
                // The OS3 layout nests clockInfo and signatureInfo under lockscreenInfo; the older
                // layout keeps both at the root.
                if (os3Editor) {
                    JSONObject lockscreenInfoJson = json.optJSONObject("lockscreenInfo");
                    if (lockscreenInfoJson != null) {
                        clockJson = lockscreenInfoJson.optJSONObject("clockInfo");
                        signatureJson = lockscreenInfoJson.optJSONObject("signatureInfo");
                    }
                    if (clockJson != null) {
                        lockScreenClockStyle = clockJson.getInt("style");
                    }
                } else {
                    clockJson = json.optJSONObject("clockInfo");
                    if (clockJson != null) {
                        lockScreenClockStyle = clockJson.getInt("style");
                    }
                    signatureJson = json.optJSONObject("signatureInfo");
                }
                if (signatureJson != null) {
                    alignmentType = signatureJson.getInt("alignment");
                }
                Log.getFullLogger(MiWallpaperApplication.getInstance()).info(TAG, "getLockScreenInfoMagazineA, clockStyle = "
                        + lockScreenClockStyle + ", alignment = " + alignmentType);
                return new int[]{lockScreenClockStyle, alignmentType};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Also returned when the setting is absent.
        return MiuiWallpaperManager.DEFAULT_CLOCK_TYPE_INFO;
    }

    /**
     * Defaults to INITIAL_USER_SWITCH (0) when the key has never been written.
     */
    public static int getInitialSwitchWallpaper(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                KEY_INITIAL_USER_SWITCH, INITIAL_USER_SWITCH);
    }

    /**
     * Always writes MIUI_INITIAL_USER_SWITCH_DONE (2), not INITIAL_USER_SWITCH_DONE.
     */
    public static void setInitialSwitchWallpaper(Context context) {
        Settings.Secure.putInt(context.getContentResolver(),
                KEY_INITIAL_USER_SWITCH, MIUI_INITIAL_USER_SWITCH_DONE);
    }

    public static void registerInitialUserStateListener(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(KEY_INITIAL_USER_SWITCH),
                false, observer);
        // Invokes the observer once right away so the caller acts on the current value without
        // waiting for the first change.
        observer.onChange(false);
    }

    public static String getLinkWallpaperPreviewPath() {
        return Settings.Secure.getString(MiWallpaperApplication.getInstance().getContentResolver(),
                "link_preview_video_path");
    }

    public static String getLinkWallpaperPreviewParam(){
        return Settings.Secure.getString(MiWallpaperApplication.getInstance().getContentResolver(),
                "linkage_video_preview_param");
    }

    /**
     * Called once from isScrollWithScreen's first read. The observer has no handler, so onChange
     * is not posted to a looper, and it rewrites the static cache on each change of the secure
     * key.
     */
    private static void registerScrollWithScreenReceiver(Context ctx) {
        ContentObserver observer =
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        sIsScrollWithScreen = getScrollWithScreenSettings(ctx);
                        Log.getFullLogger(ctx).debug(TAG, "onChange: scrollWithScreen=" + sIsScrollWithScreen);
                    }
                };
        ctx.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(SCROLL_DESKTOP_WALLPAPER),
                false, observer);
    }

    public static void setWallpaperVisibleChange(Context context, boolean active) {
        LogXKt.i(TAG, "setWallpaperVisibleChange: " + active);
        // Stores the calling uid while active, -1 otherwise
        Settings.Secure.putInt(context.getContentResolver(), "wallpaper_visible_change", active ?
                Binder.getCallingUid() : -1);
    }

    /**
     * An unset target reads as 0 and returns false; type 2 also returns false, and every other
     * value returns true.
     */
    public static boolean isCurrentUseEffect(int which) {
        int effectType = SystemSettingUtils.getWallpaperEffectType(which);
        return effectType != 0
                && effectType != 2;
    }

    /**
     * Always false before OS3. The first call parses and registers the observer, which keeps the
     * cached status current afterwards.
     */
    public static boolean isDoodleAndFollowAll(Context context) {
        if (!SystemBuildUtil.isOs3AtLeast()) {
            return false;
        }
        // The application context is used because the registered observer captures this context
        // and keeps it for as long as the process runs.
        context = context.getApplicationContext();
        if (sDoodleAndFollowAllStatus < 0) {
            registerEditorTemplateInfo(context);
        }
        return sDoodleAndFollowAllStatus == 1;
    }

    /**
     * Returns 0 unless the lock bit is set in which; only then is the stored doodle setting read.
     */
    public static int getDoodleStatus(Context context, int which) {
        int status = 0;
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            status = Settings.Secure.getInt(context.getContentResolver(), LS_TEMPLATE_DOODLE_SUPPORT, 0);
            LogXKt.i(TAG, "getDoodleStatus: " + which + "-" + status);
        }
        return status;
    }

    public static void setEditorTemplateNeedCorrect(boolean need) {
        sEditorTemplateNeedCorrect = need;
    }

    /**
     * Parses on every call, but registers the observer only on the first one, guarded by
     * sEditorTemplateObserverRegistered.
     */
    public static void registerEditorTemplateInfo(Context context) {
        parseEditorTemplateInfo(context);
        if (!sEditorTemplateObserverRegistered) {
            ContentObserver observer =
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            parseEditorTemplateInfo(context);
                            // The clock style is recomputed only when the last one was null or a
                            // correction was requested. The flag is cleared first, so one request
                            // triggers one recompute and one color correction.
                            if (null == sLockScreenInfo || sEditorTemplateNeedCorrect) {
                                LogXKt.i(TAG, "onChange, constant_template_editor_info, sLockScreenInfo = " +
                                        sLockScreenInfo + ", sEditorTemplateNeedCorrect =" + sEditorTemplateNeedCorrect);
                                sEditorTemplateNeedCorrect = false;
                                getLockClockStyleType();
                                MiuiWallpaperManagerService.getInstance().correctColorForMissingTemplateInfo();
                            }
                        }
                    };
            context.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(SETTINGS_TEMPLATE_EDITOR_INFO),
                    false, observer);
            sEditorTemplateObserverRegistered = true;
        }
    }

    /**
     * Sets the status to 1 only when homeInfo.followStatus is 2 and
     * lockscreenInfo.clockInfo.templateId is "doodle". followStatus 1, for example, gives 0
     * whatever the template is.
     */
    private static void parseEditorTemplateInfo(Context context) {
        String key = SETTINGS_TEMPLATE_EDITOR_INFO;
        String lockScreenInfo = Settings.Secure.getString(context.getContentResolver(), key);
        String clockStyle = "";
        int followState = 0;
        // Any exception, including one from an absent or malformed setting, is logged and leaves
        // clockStyle empty, so the status becomes 0.
        try {
            JSONObject json = new JSONObject(lockScreenInfo);
            JSONObject homeInfoJson = json.optJSONObject("homeInfo");
            if (homeInfoJson != null) {
                followState = homeInfoJson.optInt("followStatus");
                JSONObject lockscreenInfoJson = json.optJSONObject("lockscreenInfo");
                if (followState == 2 && lockscreenInfoJson != null) {
                    JSONObject clockJson = lockscreenInfoJson.optJSONObject("clockInfo");
                    if (clockJson != null) {
                        clockStyle = clockJson.optString("templateId");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "isDoodleAndFollowAll: " + e.getMessage());
        }
        // Always assigns 0 or 1, so after the first parse the -1 "not parsed" state never returns.
        sDoodleAndFollowAllStatus = followState == 2 && "doodle".equals(clockStyle) ? 1 : 0;
        LogXKt.i(TAG, "isDoodleAndFollowAll=" + sDoodleAndFollowAllStatus);
    }
}
