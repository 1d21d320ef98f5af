/*
 * Maps a wallpaper kind string and a which code to fixed file paths under one directory tree per
 * user, and maps directory paths and bare file names back to kind and which. getWallpaperPath
 * sends each kind to a per-kind getter that picks between a main file and its preview, dark or
 * depth companion, while getWallpaperPathsForWhich gathers all of one kind's companions. The
 * default kind resolves through preset helpers and, for still images, through
 * getDefaultLockWallpaperFilePath. That method tries a chain of sources (a system property, a
 * device-colour JSON config, framework and app string resources) and logs which one it used. All
 * path constants are static strings built once during class initialization from
 * DIR_WALLPAPER_MAGIC, so their textual order matters.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.R;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.container.videodepth.PresetDepthUtil;
import com.miui.miwallpaper.container.videodepth.PresetDepthVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import miui.content.res.ThemeResources;
import miui.os.UserHandle;

import miuix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state: every member is static, and the per-kind getters below are plain switches
 * over the path constants with no file access.
 */
public class MiuiWallpaperPathUtils {
    /**
     * Log tag shared by the default lock chain and the config reader.
     */
    private static final String TAG = "MiuiWallpaper-MiuiWallpaperPathUtils";
    /**
     * Built during class initialization from ThemeResources.THEME_MAGIC_PATH, forced to end in a
     * separator, plus users/<id>/wallpaper/ for the calling process's user, so each user gets a
     * separate tree. It is not a compile-time constant, so it must stay declared above every DIR_
     * and PATH_ constant that concatenates it. Java runs static initializers in textual order, and
     * a constant placed above it would capture the text null instead.
     */
    public static final String DIR_WALLPAPER_MAGIC = getMagicPath(ThemeResources.THEME_MAGIC_PATH) + "users/" + UserHandle.myUserId() + "/wallpaper/";

    public static final String JPEG_SUFFIX = ".jpg";
    /**
     * Inserted before the extension of every small variant name; getWhichFromPathName searches for
     * it to tell 4 and 8 apart from 1 and 2.
     */
    public static final String SMALL_WALLPAPER_LABEL = "_small";
    /**
     * Prefix matched by getWhichFromPathName. The image, video, sensor and depth file names below
     * begin with it or with the lock label, but the data file small_home.xml does not and
     * therefore maps to 0.
     */
    public static final String HOME_WALLPAPER_LABEL = "home";
    public static final String LOCK_WALLPAPER_LABEL = "lock";
    /**
     * Fixed system image returned by the dark preset in dark mode; isDefaultDarkWallpaperFileExits
     * checks it on disk.
     */
    public static final String DEFAULT_DARK_WALLPAPER_PATH = "/system/media/theme/default/wallpaper_default_dark.jpg";
    public static final String DEFAULT_LOCK_WALLPAPER_PATH = "/system/media/theme/default/lock_wallpaper";
    public static final String SUPER_SAVE_WALLPAPER_ASSETS = "black_wallpaper.webp";

    /**
     * Dispatches on the kind string. An unknown kind returns null, and a null kind throws
     * NullPointerException, as any switch on a null String does. isDarkMode and isPreview reach
     * only the getters that take them, so ("image", 2, true, true) still gives the plain lock
     * image path.
     */
    public static String getWallpaperPath(String wallpaperType, int which, boolean isDarkMode, boolean isPreview) {
        switch (wallpaperType) {
            case "default" -> { return getPresetWallpaperPath(which, isDarkMode, isPreview); }
            case "image" -> { return getImageWallpaperPath(which); }
            case "dark" -> { return getDarkModeWallpaperPath(which, isDarkMode); }
            case "video" -> { return getVideoWallpaperPath(which, isPreview); }
            case "sensor" -> { return getSensorWallpaperPath(which, isPreview); }
            case "gallery" -> { return getGalleryWallpaperPath(which); }
            case "video_gallery" -> { return getVideoGalleryWallpaperPath(which, isPreview); }
            case "maml" -> { return getMamlWallpaperPath(which); }
            case "super_wallpaper" -> { return getSuperWallpaperPath(which, isDarkMode); }
            // The power-saving kind has one file shared by every which value.
            case "super_save_power" -> { return PATH_SUPER_SAVE_WALLPAPER; }
            case "linkage_video" -> { return getLinkageVideoWallpaperPath(which, isPreview); }
            // isDepth is fixed to false, so this route yields the jpg. The .alpha companion is
            // reachable only through getDepthBlurWallpaperPath or getWallpaperPathsForWhich.
            case "depth_blur" -> { return getDepthBlurWallpaperPath(which, false); }
            default -> {}
        }
        return null;
    }

    /**
     * Chooses the factory wallpaper by WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE rather than by
     * any argument. which matters only for the image and sensor presets, and null comes back for
     * any other overlay type.
     */
    public static String getPresetWallpaperPath(int which, boolean isDarkMode, boolean isPreview) {
        switch (WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE) {
            case "image" -> {
                // getDefaultHomeWallpaperFilePath delegates to the lock chain, so both branches
                // yield the same path.
                return MiuiWallpaperManager.isLockWhich(which) ?
                        getDefaultLockWallpaperFilePath(MiWallpaperApplication.getInstance()) :
                        getDefaultHomeWallpaperFilePath(MiWallpaperApplication.getInstance());
            }
            // which is ignored here: dark mode gives the fixed system dark image for home and lock
            // alike, and light mode gives the default lock path.
            case "dark" -> {
                return isDarkMode ? DEFAULT_DARK_WALLPAPER_PATH :
                        getDefaultLockWallpaperFilePath(MiWallpaperApplication.getInstance());
            }
            case "video" -> {
                // Arrow cases do not fall through, so a null default video leaves the switch and
                // the method returns null instead of reaching the sensor case.
                PresetDepthVideo defaultVideo = PresetDepthUtil.getDefaultVideo();
                if (defaultVideo != null) {
                    return isPreview ? defaultVideo.getPreviewPath() : defaultVideo.getVideoPath();
                }
            }
            case "sensor" -> {
                // Only the preview lookup depends on which; the video path comes from one
                // no-argument preset call.
                return isPreview ? PresetVideoUtils.getDefaultSensorPreviewPath(which) : PresetVideoUtils.getDefaultSensorVideoPath();
            }
            default -> {}
        }
        return null;
    }

    /**
     * Lists each file that belongs to one kind for one which, such as main file and thumbnail or
     * light and dark image, in a fixed order. Slots are filled even when the getter returns null,
     * so video_gallery with which 4 gives [null, null]. An unmatched kind, including default,
     * gives an empty list, and a null kind throws NullPointerException.
     */
    public static List<String> getWallpaperPathsForWhich(int which, String wallpaperType) {
        List<String> paths = new ArrayList<>();
        switch (wallpaperType) {
            case "sensor" -> {
                paths.add(getSensorWallpaperPath(which, false));
                paths.add(getSensorWallpaperPath(which, true));
            }
            case "gallery" -> paths.add(getGalleryWallpaperPath(which));
            case "dark" -> {
                paths.add(getDarkModeWallpaperPath(which, false));
                paths.add(getDarkModeWallpaperPath(which, true));
            }
            case "maml" -> paths.add(getMamlWallpaperPath(which));
            case "image" -> paths.add(getImageWallpaperPath(which));
            case "video" -> {
                paths.add(getVideoWallpaperPath(which, false));
                paths.add(getVideoWallpaperPath(which, true));
            }
            case "super_wallpaper" -> {
                paths.add(getSuperWallpaperPath(which, false));
                paths.add(getSuperWallpaperPath(which, true));
            }
            case "super_save_power" -> paths.add(PATH_SUPER_SAVE_WALLPAPER);
            case "video_gallery" -> {
                paths.add(getVideoGalleryWallpaperPath(which, false));
                paths.add(getVideoGalleryWallpaperPath(which, true));
            }
            case "linkage_video" -> {
                paths.add(getLinkageVideoWallpaperPath(which, false));
                paths.add(getLinkageVideoWallpaperPath(which, true));
            }
            case "depth_blur" -> {
                // Depth mask first, then the jpg. This reverses the other pairs, which list the
                // main file or light variant before the preview or dark one.
                paths.add(getDepthBlurWallpaperPath(which, true));
                paths.add(getDepthBlurWallpaperPath(which, false));
            }
        }

        return paths;
    }

    // which: 1 = home, 2 = lock, 4 = small home, 8 = small lock
    public static String getImageWallpaperPath(int which) {
        // Any other value, including a combined code such as 3, returns null.
        return switch (which) {
            case 1 -> PATH_MI_HOME_WALLPAPER;
            case 2 -> PATH_MI_LOCK_WALLPAPER;
            case 4 -> PATH_MI_HOME_WALLPAPER_SMALL;
            case 8 -> PATH_MI_LOCK_WALLPAPER_SMALL;
            default -> null;
        };
    }

    /**
     * darkMode selects the _dark file name, not the current theme, and getWallpaperPathsForWhich
     * asks for both. Example: which 4 with darkMode true gives dark/home_wallpaper_dark_small.jpg.
     */
    public static String getDarkModeWallpaperPath(int which, boolean darkMode) {
        return switch (which) {
            case 1 ->  darkMode ? PATH_DARK_MODE_HOME_WALLPAPER_DARK : PATH_DARK_MODE_HOME_WALLPAPER;
            case 2 -> darkMode ? PATH_DARK_MODE_LOCK_WALLPAPER_DARK : PATH_DARK_MODE_LOCK_WALLPAPER;
            case 4 -> darkMode ? PATH_DARK_MODE_HOME_WALLPAPER_DARK_SMALL : PATH_DARK_MODE_HOME_WALLPAPER_SMALL;
            case 8 -> darkMode ? PATH_DARK_MODE_LOCK_WALLPAPER_DARK_SMALL : PATH_DARK_MODE_LOCK_WALLPAPER_SMALL;
            default -> null;
        };
    }

    /**
     * isPreview swaps the mp4 for its jpg thumbnail in the same video directory; small variants
     * exist for 4 and 8.
     */
    public static String getVideoWallpaperPath(int which, boolean isPreview) {
        return switch (which) {
            case 1 -> isPreview ? HOME_VIDEO_PREVIEW : HOME_VIDEO_FILE;
            case 2 -> isPreview ? LOCK_VIDEO_PREVIEW : LOCK_VIDEO_FILE;
            case 4 -> isPreview ? HOME_VIDEO_PREVIEW_SMALL : HOME_VIDEO_FILE_SMALL;
            case 8 -> isPreview ? LOCK_VIDEO_PREVIEW_SMALL : LOCK_VIDEO_FILE_SMALL;
            default -> null;
        };
    }

    /**
     * Same layout as the video getter, but under sensor/ with _sensor mp4 names.
     * usePresetSensorFile tests the non-preview result.
     */
    public static String getSensorWallpaperPath(int which, boolean isPreview) {
        return switch (which) {
            case 1 -> isPreview ? HOME_SENSOR_PREVIEW : HOME_SENSOR_FILE;
            case 2 -> isPreview ? LOCK_SENSOR_PREVIEW : LOCK_SENSOR_FILE;
            case 4 -> isPreview ? HOME_SENSOR_PREVIEW_SMALL : HOME_SENSOR_FILE_SMALL;
            case 8 -> isPreview ? LOCK_SENSOR_PREVIEW_SMALL : LOCK_SENSOR_FILE_SMALL;
            default -> null;
        };
    }

    /**
     * True when no sensor mp4 exists at the user path for which. A which outside 1, 2, 4 and 8
     * gives a null path, and new File(null) throws NullPointerException.
     */
    public static boolean usePresetSensorFile(int which) {
        return !new File(getSensorWallpaperPath(which, false)).exists();
    }

    /**
     * Stills only: with no preview or dark variant there is one path per which.
     */
    public static String getGalleryWallpaperPath(int which) {
        return switch (which) {
            case 1 -> PATH_GALLERY_HOME_WALLPAPER;
            case 2 -> PATH_GALLERY_LOCK_WALLPAPER;
            case 4 -> PATH_GALLERY_HOME_WALLPAPER_SMALL;
            case 8 -> PATH_GALLERY_LOCK_WALLPAPER_SMALL;
            default -> null;
        };
    }

    /**
     * Only 1 and 2 have files in video_gallery/, so the small codes 4 and 8 return null like any
     * unknown value.
     */
    public static String getVideoGalleryWallpaperPath(int which, boolean isPreview) {
        return switch (which) {
            case 1 -> isPreview ? HOME_VIDEO_GALLERY_PREVIEW : HOME_VIDEO_GALLERY_FILE;
            case 2 -> isPreview ? LOCK_VIDEO_GALLERY_PREVIEW : LOCK_VIDEO_GALLERY_FILE;
            default -> null;
        };
    }

    /**
     * Same four names as the image getter, placed under maml/.
     */
    public static String getMamlWallpaperPath(int which) {
        return switch (which) {
            case 1 -> PATH_MAML_HOME_WALLPAPER;
            case 2 -> PATH_MAML_LOCK_WALLPAPER;
            case 4 -> PATH_MAML_HOME_WALLPAPER_SMALL;
            case 8 -> PATH_MAML_LOCK_WALLPAPER_SMALL;
            default -> null;
        };
    }

    /**
     * Only home and lock exist here. isDarkMode picks the _dark jpg, and 4 or 8 return null.
     */
    public static String getSuperWallpaperPath(int which, boolean isDarkMode) {
        return switch (which) {
            case 1 -> isDarkMode ? PATH_HOME_SUPER_WALLPAPER_DARK : PATH_HOME_SUPER_WALLPAPER;
            case 2 -> isDarkMode ? PATH_LOCK_SUPER_WALLPAPER_DARK : PATH_LOCK_SUPER_WALLPAPER;
            default -> null;
        };
    }

    /**
     * Unlike the other getters this never returns null: an unknown which, such as 0 or 3, falls
     * back to the home file or the home thumbnail.
     */
    public static String getLinkageVideoWallpaperPath(int which, boolean isPreview) {
        if (isPreview) {
            switch (which) {
                case 1:
                    return HOME_LINKAGE_VIDEO_PREVIEW;
                case 2:
                    return LOCK_LINKAGE_VIDEO_PREVIEW;
                case 4:
                    return HOME_LINKAGE_VIDEO_PREVIEW_SMALL;
                case 8:
                    return LOCK_LINKAGE_VIDEO_PREVIEW_SMALL;
                default:
                    return HOME_LINKAGE_VIDEO_PREVIEW;
            }
        }
        switch (which) {
            case 1:
                return HOME_LINKAGE_VIDEO_FILE;
            case 2:
                return LOCK_LINKAGE_VIDEO_FILE;
            case 4:
                return HOME_LINKAGE_VIDEO_FILE_SMALL;
            case 8:
                return LOCK_LINKAGE_VIDEO_FILE_SMALL;
            default:
                return HOME_LINKAGE_VIDEO_FILE;
        }
    }

    /**
     * Pairs each jpg with a .alpha file for the same side. isDepth selects the .alpha one, and the
     * small codes return null.
     */
    public static String getDepthBlurWallpaperPath(int which, boolean isDepth) {
        return switch (which) {
            case 1 -> isDepth ?  PATH_DEPTH_MI_HOME_DEPTH : PATH_DEPTH_MI_HOME;
            case 2 -> isDepth ? PATH_DEPTH_MI_LOCK_DEPTH : PATH_DEPTH_MI_LOCK;
            default -> null;
        };
    }

    /**
     * Returns the per-user XML record for which. Unknown values fall back to home.xml rather than
     * null, so callers never get null here.
     */
    public static String getWallpaperDataPath(int which) {
        return switch (which) {
            case 1 -> WALLPAPER_DATA_HOME;
            case 2 -> WALLPAPER_DATA_LOCK;
            case 4 -> WALLPAPER_DATA_SMALL_HOME;
            case 8 -> WALLPAPER_DATA_SMALL_LOCK;
            default -> WALLPAPER_DATA_HOME;
        };
    }

    /**
     * Subject path of the preset depth video, or null when PresetDepthUtil has no default video.
     */
    public static String getDefaultSubjectPath() {
        PresetDepthVideo defaultVideo = PresetDepthUtil.getDefaultVideo();
        return defaultVideo != null ? defaultVideo.getSubjectPath() : null;
    }


    /**
     * Expects a bare file name, not a full path, because it tests how the string starts.
     * home_wallpaper_small.jpg gives 4 and lock_wallpaper_video.mp4 gives 2, while any absolute
     * path or small_home.xml gives 0. The home prefix is checked first, and a null name throws
     * NullPointerException.
     */
    public static int getWhichFromPathName(String filePath) {
        if (filePath.startsWith(HOME_WALLPAPER_LABEL)) {
            return !filePath.contains(SMALL_WALLPAPER_LABEL) ? 1 : 4;
        }

        if (filePath.startsWith(LOCK_WALLPAPER_LABEL)) {
            return !filePath.contains(SMALL_WALLPAPER_LABEL) ? 2 : 8;
        }

        return 0;
    }

    /**
     * Inverse of the DIR_ constants, using exact string equality, so the argument must be the
     * directory with its trailing separator. A file path, a directory without the final separator,
     * or null all fall through to default. Equality rather than prefix matching is also why
     * video_gallery/ never maps to video.
     */
    public static String getTypeFromPath(String filePath) {
        if (DIR_MI_WALLPAPER.equals(filePath)) {
            return "image";
        }
        if (DIR_WALLPAPER_DARK_MODE.equals(filePath)) {
            return "dark";
        }
        if (DIR_VIDEO_WALLPAPER.equals(filePath)) {
            return "video";
        }
        if (DIR_GALLERY_WALLPAPER.equals(filePath)) {
            return "gallery";
        }
        if (DIR_VIDEO_GALLERY_WALLPAPER.equals(filePath)) {
            return "video_gallery";
        }
        if (DIR_MAML_WALLPAPER.equals(filePath)) {
            return "maml";
        }
        if (DIR_SUPER_WALLPAPER.equals(filePath)) {
            return "super_wallpaper";
        }
        if (DIR_SUPER_SAVE_WALLPAPER.equals(filePath)) {
            return "super_save_power";
        }
        if (DIR_SENSOR_WALLPAPER.equals(filePath)) {
            return "sensor";
        }
        if (DIR_LINKAGE_VIDEO_WALLPAPER.equals(filePath)) {
            return "linkage_video";
        }
        if (DIR_DEPTH_BLUR_WALLPAPER.equals(filePath)) {
            return "depth_blur";
        }
        return "default";
    }

    /**
     * Walks a fixed chain of sources and stops at the first non-empty one: the app string when the
     * property equals isp, then the device-colour image, the android.miui string resource, the app
     * string again, and finally the mi string. logPath collects a tag for each source read and is
     * logged once. If every source is empty, the result is the empty string, not null.
     */
    public static String getDefaultLockWallpaperFilePath(Context context) {
        String filePath = "";
        String logPath = "";

        String product = SystemSettingUtils.getSystemProperties(DEFAULT_CUSTOM_WALLPAPER_KEY);
        // Calling equals on the constant keeps a null property value from throwing; any value
        // other than isp skips this step.
        if (ISP_WALLPAPER_TAG.equals(product)) {
            filePath = context.getString(R.string.default_lock_wallpaper_path);
            logPath = logPath + " isp=" + filePath;
        }

        // Custom Wallpaper
        if (TextUtils.isEmpty(filePath) && Boolean.FALSE.equals(SystemBuildUtil.isCustomizedRegionRom())) {
            // Reached only when the isp step gave nothing and isCustomizedRegionRom returned
            // exactly Boolean.FALSE. Because Boolean.FALSE.equals treats a null answer like true,
            // the device-colour lookup is skipped in that case.
            filePath = getCustomWallpaperPath();
            logPath = logPath + "cwp=" + filePath;
        }

        if (TextUtils.isEmpty(filePath)) {
            Resources systemResources = context.getResources();
            try {
                // getIdentifier returns 0 when no string of that name exists in android.miui, so
                // the id is checked before getString. Any exception is logged and the chain
                // continues.
                int id = systemResources.getIdentifier("default_lock_wallpaper_path", "string", "android.miui");
                if (0 != id) {
                    filePath = systemResources.getString(id);
                    logPath = logPath + " res=" + filePath;
                }
            } catch (Exception e) {
                Log.getFullLogger(context).error(TAG, "get default_lock_wallpaper_path fail");
            }
        }
        if (TextUtils.isEmpty(filePath)) {
            // Same resource as the isp step, so it can add a path only when the property was not
            // isp.
            filePath = context.getString(R.string.default_lock_wallpaper_path);
            logPath = logPath + " default=" + filePath;
        }
        if (TextUtils.isEmpty(filePath)) {
            // Last source in the chain; if it is also empty, the empty string is returned.
            filePath = context.getString(R.string.default_lock_mi_wallpaper_path);
            logPath = logPath + " default_mi=" + filePath;
        }
        Log.getFullLogger(context).info(TAG, "default lock wp path：" + logPath);
        return filePath;
    }

    public static String getDefaultHomeWallpaperFilePath(Context context) {
        // Delegates to the lock chain, so the home and lock defaults are always the same file.
        return getDefaultLockWallpaperFilePath(context);
    }

    /**
     * Checks the disk on each call; the result is not stored.
     */
    public static boolean isDefaultDarkWallpaperFileExits() {
        return new File(DEFAULT_DARK_WALLPAPER_PATH).exists();
    }

    /**
     * Returns null for a null path, or when the file cannot be opened, after printing the stack
     * trace. A non-null descriptor belongs to the caller, who must close it.
     */
    public static ParcelFileDescriptor getParcelFileDescriptorFromPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        ParcelFileDescriptor fileDescriptor = null;
        File file = new File(filePath);
        try {
            // MODE_READ_ONLY means the returned descriptor cannot be used to write into the file.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileDescriptor;
    }

    /**
     * System property whose value, when it equals the isp tag, sends the default lock chain to the
     * app's own string resource.
     */
    private static final String DEFAULT_CUSTOM_WALLPAPER_KEY = "ro.config.default_comstom_wallpaper";

    /**
     * Format with one %s for the device colour; a colour of blue gives
     * /system/media/wallpaper/wallpaper_blue.jpg.
     */
    public static final String CUSTOM_WALLPAPER_FILE_PATH = "/system/media/wallpaper/wallpaper_%s.jpg";

    private static final String ISP_WALLPAPER_TAG = "isp";

    /**
     * JSON file whose wallpapers array maps a cmf value to a previewPath; tryGetPathFromConfig
     * reads it.
     */
    public static final String CONFIG_PATH = "/system/media/wallpaper/wallpaper_cmf_static/wallpaper_config.json";
    /**
     * Returns the previewPath of the first wallpapers entry whose cmf equals deviceColor, but only
     * if that file exists. The first matching entry decides, and later entries are never examined.
     * A missing config file, empty text, a JSON error or a missing wallpapers array all yield the
     * empty string, never null.
     */
    private static String tryGetPathFromConfig(String deviceColor, String configFilename) {
        File configFilePath = new File(configFilename);
        if (configFilePath.exists()) {
            try {
                String jsonStr = FileUtils.readFileAsString(configFilePath);
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject json = new JSONObject(jsonStr);
                    // getJSONArray throws when the key is absent or not an array, and the catch
                    // below turns that into the empty string.
                    JSONArray array = json.getJSONArray("wallpapers");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject object = array.getJSONObject(i);
                            // optString with an empty default means entries lacking cmf never
                            // match a non-empty colour.
                            if (object != null && deviceColor.equals(object.optString("cmf", ""))) {
                                String previewPath = object.optString("previewPath", "");
                                if (!TextUtils.isEmpty(previewPath)) {
                                    File previewFile = new File(previewPath);
                                    if (previewFile.exists()) {
                                        return previewPath;
                                    }
                                }
                                // A matching entry without an existing file ends the search, so
                                // the caller moves on to the formatted system path.
                                return "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogXKt.e(TAG, "tryGetPathFromConfig: failed to parse config file", e);
            }
        }
        return "";
    }

    /**
     * An empty or null colour gives the empty string at once. Otherwise the config file is tried
     * first, then CUSTOM_WALLPAPER_FILE_PATH, which is kept only if that file exists. Never
     * returns null.
     */
    public static String getCustomWallpaperPath() {
        String filePath = "";
        String deviceColor = SystemBuildUtil.getCustomWpDeviceColor();
        if (TextUtils.isEmpty(deviceColor)) return filePath;

        String path = tryGetPathFromConfig(deviceColor, CONFIG_PATH);
        if (!TextUtils.isEmpty(path)) return path;

        filePath = String.format(CUSTOM_WALLPAPER_FILE_PATH, deviceColor);
        if (!(new File(filePath).exists())) {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Directory of the four per-user XML records returned by getWallpaperDataPath. It relies on
     * DIR_WALLPAPER_MAGIC already being set above.
     */
    public static final String DIR_WALLPAPER_DATA = DIR_WALLPAPER_MAGIC + "data" + File.separatorChar;

    public static final String WALLPAPER_DATA_HOME = DIR_WALLPAPER_DATA + "home.xml";
    public static final String WALLPAPER_DATA_SMALL_HOME = DIR_WALLPAPER_DATA + "small_home.xml";
    public static final String WALLPAPER_DATA_LOCK = DIR_WALLPAPER_DATA + "lock.xml";
    public static final String WALLPAPER_DATA_SMALL_LOCK = DIR_WALLPAPER_DATA + "small_lock.xml";

    /**
     * For user 0 the home image resolves to the magic path followed by
     * users/0/wallpaper/image/home_wallpaper.jpg. getTypeFromPath compares against this exact
     * string, trailing separator included.
     */
    public static final String DIR_MI_WALLPAPER = DIR_WALLPAPER_MAGIC + "image"+ File.separatorChar;
    public static final String PATH_MI_HOME_WALLPAPER = DIR_MI_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_MI_LOCK_WALLPAPER = DIR_MI_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;

    public static final String PATH_MI_HOME_WALLPAPER_SMALL = DIR_MI_WALLPAPER + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_MI_LOCK_WALLPAPER_SMALL = DIR_MI_WALLPAPER + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * Holds a light and a _dark variant of each image, and getDarkModeWallpaperPath picks between
     * them.
     */
    public static final String DIR_WALLPAPER_DARK_MODE = DIR_WALLPAPER_MAGIC + "dark"+ File.separatorChar;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER = DIR_WALLPAPER_DARK_MODE + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_SMALL = DIR_WALLPAPER_DARK_MODE + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_DARK = DIR_WALLPAPER_DARK_MODE + "home_wallpaper_dark" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_DARK_SMALL = DIR_WALLPAPER_DARK_MODE + "home_wallpaper_dark" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER = DIR_WALLPAPER_DARK_MODE + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_SMALL = DIR_WALLPAPER_DARK_MODE + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_DARK = DIR_WALLPAPER_DARK_MODE + "lock_wallpaper_dark" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_DARK_SMALL = DIR_WALLPAPER_DARK_MODE + "lock_wallpaper_dark" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * Each mp4 has a jpg thumbnail beside it with the same home or lock stem, with thumbnail in
     * place of video.
     */
    public static final String DIR_VIDEO_WALLPAPER = DIR_WALLPAPER_MAGIC + "video"+ File.separatorChar;
    public static final String HOME_VIDEO_FILE = DIR_VIDEO_WALLPAPER + "home_wallpaper_video" + ".mp4";
    public static final String HOME_VIDEO_FILE_SMALL = DIR_VIDEO_WALLPAPER + "home_wallpaper_video" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String HOME_VIDEO_PREVIEW = DIR_VIDEO_WALLPAPER + "home_wallpaper_thumbnail" + JPEG_SUFFIX;
    public static final String HOME_VIDEO_PREVIEW_SMALL = DIR_VIDEO_WALLPAPER + "home_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL +JPEG_SUFFIX;
    public static final String LOCK_VIDEO_FILE = DIR_VIDEO_WALLPAPER + "lock_wallpaper_video" + ".mp4";
    public static final String LOCK_VIDEO_FILE_SMALL = DIR_VIDEO_WALLPAPER + "lock_wallpaper_video" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String LOCK_VIDEO_PREVIEW = DIR_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail" + JPEG_SUFFIX;
    public static final String LOCK_VIDEO_PREVIEW_SMALL = DIR_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    public static final String DIR_SENSOR_WALLPAPER = DIR_WALLPAPER_MAGIC + "sensor"+ File.separatorChar;
    /**
     * Declared here, above the PATH_DEPTH_ constants that concatenate it.
     */
    public static final String DIR_DEPTH_BLUR_WALLPAPER = DIR_WALLPAPER_MAGIC + "depth_blur"+ File.separatorChar;

    /**
     * The .alpha files are the isDepth choice of getDepthBlurWallpaperPath, and the jpg files are
     * the default.
     */
    public static final String PATH_DEPTH_MI_HOME_DEPTH = DIR_DEPTH_BLUR_WALLPAPER + "home_depth.alpha";
    public static final String PATH_DEPTH_MI_HOME = DIR_DEPTH_BLUR_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_DEPTH_MI_LOCK_DEPTH = DIR_DEPTH_BLUR_WALLPAPER + "lock_depth.alpha";
    public static final String PATH_DEPTH_MI_LOCK = DIR_DEPTH_BLUR_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;

    /**
     * Thumbnail names repeat the video directory's, but the separate sensor/ directory keeps them
     * apart.
     */
    public static final String HOME_SENSOR_FILE = DIR_SENSOR_WALLPAPER + "home_wallpaper_sensor" + ".mp4";
    public static final String HOME_SENSOR_FILE_SMALL = DIR_SENSOR_WALLPAPER + "home_wallpaper_sensor" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String HOME_SENSOR_PREVIEW = DIR_SENSOR_WALLPAPER + "home_wallpaper_thumbnail" + JPEG_SUFFIX;
    public static final String HOME_SENSOR_PREVIEW_SMALL = DIR_SENSOR_WALLPAPER + "home_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL +JPEG_SUFFIX;
    public static final String LOCK_SENSOR_FILE = DIR_SENSOR_WALLPAPER + "lock_wallpaper_sensor" + ".mp4";
    public static final String LOCK_SENSOR_FILE_SMALL = DIR_SENSOR_WALLPAPER + "lock_wallpaper_sensor" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String LOCK_SENSOR_PREVIEW = DIR_SENSOR_WALLPAPER + "lock_wallpaper_thumbnail" + JPEG_SUFFIX;
    public static final String LOCK_SENSOR_PREVIEW_SMALL = DIR_SENSOR_WALLPAPER + "lock_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * Gallery stills use the same home and lock names as the image directory.
     */
    public static final String DIR_GALLERY_WALLPAPER = DIR_WALLPAPER_MAGIC + "gallery" + File.separatorChar;
    public static final String PATH_GALLERY_HOME_WALLPAPER = DIR_GALLERY_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_GALLERY_HOME_WALLPAPER_SMALL = DIR_GALLERY_WALLPAPER + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_GALLERY_LOCK_WALLPAPER = DIR_GALLERY_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_GALLERY_LOCK_WALLPAPER_SMALL = DIR_GALLERY_WALLPAPER + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * No _small names exist here, which is why getVideoGalleryWallpaperPath has no 4 or 8 case.
     */
    public static final String DIR_VIDEO_GALLERY_WALLPAPER = DIR_WALLPAPER_MAGIC + "video_gallery" + File.separatorChar;
    public static final String HOME_VIDEO_GALLERY_FILE = DIR_VIDEO_GALLERY_WALLPAPER + "home_wallpaper_video" + ".mp4";
    public static final String HOME_VIDEO_GALLERY_PREVIEW = DIR_VIDEO_GALLERY_WALLPAPER + "home_wallpaper_thumbnail" + JPEG_SUFFIX;
    public static final String LOCK_VIDEO_GALLERY_FILE = DIR_VIDEO_GALLERY_WALLPAPER + "lock_wallpaper_video" + ".mp4";
    public static final String LOCK_VIDEO_GALLERY_PREVIEW = DIR_VIDEO_GALLERY_WALLPAPER + "lock_wallpaper_thumbnail" + JPEG_SUFFIX;

    /**
     * Same file names as the image directory, placed under maml/.
     */
    public static final String DIR_MAML_WALLPAPER = DIR_WALLPAPER_MAGIC + "maml" + File.separatorChar;
    public static final String PATH_MAML_HOME_WALLPAPER = DIR_MAML_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_MAML_HOME_WALLPAPER_SMALL = DIR_MAML_WALLPAPER + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_MAML_LOCK_WALLPAPER = DIR_MAML_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_MAML_LOCK_WALLPAPER_SMALL = DIR_MAML_WALLPAPER + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * No small variants, only light and _dark images for home and lock.
     */
    public static final String DIR_SUPER_WALLPAPER = DIR_WALLPAPER_MAGIC + "super_wallpaper" + File.separatorChar;
    public static final String PATH_HOME_SUPER_WALLPAPER = DIR_SUPER_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_HOME_SUPER_WALLPAPER_DARK = DIR_SUPER_WALLPAPER + "home_wallpaper_dark" + JPEG_SUFFIX;
    public static final String PATH_LOCK_SUPER_WALLPAPER = DIR_SUPER_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_LOCK_SUPER_WALLPAPER_DARK = DIR_SUPER_WALLPAPER + "lock_wallpaper_dark" + JPEG_SUFFIX;

    /**
     * A single file serves every which value.
     */
    public static final String DIR_SUPER_SAVE_WALLPAPER = DIR_WALLPAPER_MAGIC + "super_save_power" + File.separatorChar;
    public static final String PATH_SUPER_SAVE_WALLPAPER = DIR_SUPER_SAVE_WALLPAPER + "wallpaper" + JPEG_SUFFIX;

    //LinkageVideoWallpaper
    public static final String DIR_LINKAGE_VIDEO_WALLPAPER = DIR_WALLPAPER_MAGIC + "linkage_video"+ File.separatorChar;
    /**
     * The linkage names use the literal .jpg, which equals JPEG_SUFFIX.
     */
    public static final String HOME_LINKAGE_VIDEO_FILE = DIR_LINKAGE_VIDEO_WALLPAPER + "home_wallpaper_video" + ".mp4";
    public static final String HOME_LINKAGE_VIDEO_FILE_SMALL = DIR_LINKAGE_VIDEO_WALLPAPER + "home_wallpaper_video" + SMALL_WALLPAPER_LABEL+ ".mp4";
    public static final String HOME_LINKAGE_VIDEO_PREVIEW = DIR_LINKAGE_VIDEO_WALLPAPER+ "home_wallpaper_thumbnail" + ".jpg";
    public static final String HOME_LINKAGE_VIDEO_PREVIEW_SMALL = DIR_LINKAGE_VIDEO_WALLPAPER+ "home_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL +".jpg";
    public static final String LOCK_LINKAGE_VIDEO_FILE = DIR_LINKAGE_VIDEO_WALLPAPER + "lock_wallpaper_video" + ".mp4";
    public static final String LOCK_LINKAGE_VIDEO_FILE_SMALL = DIR_LINKAGE_VIDEO_WALLPAPER + "lock_wallpaper_video" + SMALL_WALLPAPER_LABEL +".mp4";
    public static final String LOCK_LINKAGE_VIDEO_PREVIEW = DIR_LINKAGE_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail" + ".jpg";
    public static final String LOCK_LINKAGE_VIDEO_PREVIEW_SMALL = DIR_LINKAGE_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + ".jpg";

    /**
     * Appends File.separator only when the last character is not one, so a/b and a/b/ both become
     * a/b/. An empty string makes charAt(-1) throw StringIndexOutOfBoundsException. Because this
     * runs while DIR_WALLPAPER_MAGIC is initialized, such an exception would stop the whole class
     * from loading.
     */
    public static String getMagicPath(String magicPath) {
        if (magicPath.charAt(magicPath.length() - 1) != File.separatorChar) {
            magicPath = magicPath + File.separator;
        }
        return magicPath;
    }
}
