/*
 * Builds the fixed, per-user file paths where wallpapers and their metadata are stored, and
 * resolves them from a wallpaper type string plus a "which" flag. Every path hangs off
 * DIR_WALLPAPER_MAGIC, which is computed once during class initialization, with one subdirectory
 * per type. getWallpaperPath and getWallpaperPathsForWhich switch on the type string and hand off
 * to one resolver per type, each of which switches on which. getTypeFromPath and
 * getWhichFromPathName go the other way, turning a directory or file name back into a type or
 * flag. No mutable state is kept, so the methods can be called in any order.
 */
package com.miui.miwallpaper.server;

import android.content.Context;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miwallpaper.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import miui.content.res.ThemeResources;
import miui.os.UserHandle;

import miuix.util.Log;

/**
 * Static-only holder: the constants are built in declaration order, and each one concatenates
 * constants declared above it, so a new path must be declared below the directory it uses.
 */
public class MiuiWallpaperPathUtils {
    private static final String TAG = "MiuiWallpaper-MiuiWallpaperPathUtils";
    public static final String HOME_WALLPAPER_LABEL = "home";
    public static final String LOCK_WALLPAPER_LABEL = "lock";
    /**
     * Marks the reduced-size variant of each file and is also what getWhichFromPathName looks for
     * to tell flag 4 or 8 from 1 or 2.
     */
    public static final String SMALL_WALLPAPER_LABEL = "_small";
    public static final String JPEG_SUFFIX = ".jpg";
    public static final String DEFAULT_DARK_WALLPAPER_PATH =
            "/system/media/theme/default/wallpaper_default_dark.jpg";
    public static final String DEFAULT_LOCK_WALLPAPER_PATH =
            "/system/media/theme/default/lock_wallpaper";

    /**
     * Resolved once per process from the current user id, so every path below is bound to the user
     * the process runs as. getMagicPath guarantees the separator before "users/"; for example, a
     * magic path of "/a/b" gives "/a/b/users/0/wallpaper/" for user 0.
     */
    public static final String DIR_WALLPAPER_MAGIC =
            getMagicPath(ThemeResources.THEME_MAGIC_PATH) + "users/"
                    + UserHandle.myUserId() + "/wallpaper/";

    /**
     * Directory for the "image" type, one full-size and one small file per home or lock screen;
     * getTypeFromPath compares against this exact string, trailing separator included.
     */
    public static final String DIR_MI_WALLPAPER = DIR_WALLPAPER_MAGIC + "image" + File.separatorChar;
    public static final String PATH_MI_HOME_WALLPAPER = DIR_MI_WALLPAPER + "home_wallpaper"
            + JPEG_SUFFIX;
    public static final String PATH_MI_HOME_WALLPAPER_SMALL = DIR_MI_WALLPAPER
            + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_MI_LOCK_WALLPAPER = DIR_MI_WALLPAPER
            + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_MI_LOCK_WALLPAPER_SMALL = DIR_MI_WALLPAPER
            + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * Directory for the "dark" type, which stores two variants per flag: a normal file and a
     * "_dark" file picked by the useDark argument of getDarkModeWallpaperPath.
     */
    public static final String DIR_WALLPAPER_DARK_MODE =
            DIR_WALLPAPER_MAGIC + "dark" + File.separatorChar;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER =
            DIR_WALLPAPER_DARK_MODE + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_SMALL =
            DIR_WALLPAPER_DARK_MODE + "home_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_DARK =
            DIR_WALLPAPER_DARK_MODE + "home_wallpaper_dark" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_HOME_WALLPAPER_DARK_SMALL =
            DIR_WALLPAPER_DARK_MODE + "home_wallpaper_dark" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER =
            DIR_WALLPAPER_DARK_MODE + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_SMALL =
            DIR_WALLPAPER_DARK_MODE + "lock_wallpaper" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_DARK =
            DIR_WALLPAPER_DARK_MODE + "lock_wallpaper_dark"+ JPEG_SUFFIX;
    public static final String PATH_DARK_MODE_LOCK_WALLPAPER_DARK_SMALL =
            DIR_WALLPAPER_DARK_MODE + "lock_wallpaper_dark" + SMALL_WALLPAPER_LABEL + JPEG_SUFFIX;

    /**
     * Directory for the "video" type: each flag has an .mp4 clip and a .jpg thumbnail, chosen by
     * the isPreview argument.
     */
    public static final String DIR_VIDEO_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "video" + File.separatorChar;
    public static final String HOME_VIDEO_FILE =
            DIR_VIDEO_WALLPAPER + "home_wallpaper_video.mp4";
    public static final String HOME_VIDEO_FILE_SMALL =
            DIR_VIDEO_WALLPAPER + "home_wallpaper_video" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String HOME_VIDEO_PREVIEW =
            DIR_VIDEO_WALLPAPER + "home_wallpaper_thumbnail.jpg";
    public static final String HOME_VIDEO_PREVIEW_SMALL =
            DIR_VIDEO_WALLPAPER + "home_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + ".jpg";
    public static final String LOCK_VIDEO_FILE =
            DIR_VIDEO_WALLPAPER + "lock_wallpaper_video.mp4";
    public static final String LOCK_VIDEO_FILE_SMALL =
            DIR_VIDEO_WALLPAPER + "lock_wallpaper_video" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String LOCK_VIDEO_PREVIEW =
            DIR_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail.jpg";
    public static final String LOCK_VIDEO_PREVIEW_SMALL =
            DIR_VIDEO_WALLPAPER + "lock_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + ".jpg";


    /**
     * Same layout as the video directory; the thumbnail names match the video ones and only the
     * directory keeps them apart.
     */
    public static final String DIR_SENSOR_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "sensor" + File.separatorChar;
    public static final String HOME_SENSOR_FILE =
            DIR_SENSOR_WALLPAPER + "home_wallpaper_sensor.mp4";
    public static final String HOME_SENSOR_FILE_SMALL =
            DIR_SENSOR_WALLPAPER + "home_wallpaper_sensor" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String HOME_SENSOR_PREVIEW =
            DIR_SENSOR_WALLPAPER + "home_wallpaper_thumbnail.jpg";
    public static final String HOME_SENSOR_PREVIEW_SMALL =
            DIR_SENSOR_WALLPAPER + "home_wallpaper_thumbnail"  + SMALL_WALLPAPER_LABEL + ".jpg";
    public static final String LOCK_SENSOR_FILE =
            DIR_SENSOR_WALLPAPER + "lock_wallpaper_sensor.mp4";
    public static final String LOCK_SENSOR_FILE_SMALL =
            DIR_SENSOR_WALLPAPER + "lock_wallpaper_sensor" + SMALL_WALLPAPER_LABEL + ".mp4";
    public static final String LOCK_SENSOR_PREVIEW =
            DIR_SENSOR_WALLPAPER + "lock_wallpaper_thumbnail.jpg";
    public static final String LOCK_SENSOR_PREVIEW_SMALL =
            DIR_SENSOR_WALLPAPER + "lock_wallpaper_thumbnail" + SMALL_WALLPAPER_LABEL + ".jpg";

    /**
     * Gallery file names spell "_small" literally rather than using SMALL_WALLPAPER_LABEL, with
     * the same result.
     */
    public static final String DIR_GALLERY_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "gallery" + File.separatorChar;
    public static final String PATH_GALLERY_HOME_WALLPAPER =
            DIR_GALLERY_WALLPAPER + "home_wallpaper.jpg";
    public static final String PATH_GALLERY_HOME_WALLPAPER_SMALL =
            DIR_GALLERY_WALLPAPER + "home_wallpaper_small.jpg";
    public static final String PATH_GALLERY_LOCK_WALLPAPER =
            DIR_GALLERY_WALLPAPER + "lock_wallpaper.jpg";
    public static final String PATH_GALLERY_LOCK_WALLPAPER_SMALL =
            DIR_GALLERY_WALLPAPER + "lock_wallpaper_small.jpg";

    public static final String DIR_MAML_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "maml" + File.separatorChar;
    public static final String PATH_MAML_HOME_WALLPAPER = DIR_MAML_WALLPAPER
            + "home_wallpaper.jpg";
    public static final String PATH_MAML_HOME_WALLPAPER_SMALL = DIR_MAML_WALLPAPER
            + "home_wallpaper_small.jpg";
    public static final String PATH_MAML_LOCK_WALLPAPER = DIR_MAML_WALLPAPER
            + "lock_wallpaper.jpg";
    public static final String PATH_MAML_LOCK_WALLPAPER_SMALL = DIR_MAML_WALLPAPER
            + "lock_wallpaper_small.jpg";

    public static final String SUPER_SAVE_WALLPAPER_ASSETS = "black_wallpaper.webp";
    /**
     * Super wallpaper keeps only home and lock files, with a normal and a dark variant; there are
     * no small variants, so flags 4 and 8 resolve to null.
     */
    public static final String DIR_SUPER_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "super_wallpaper" + File.separatorChar;
    public static final String PATH_HOME_SUPER_WALLPAPER =
            DIR_SUPER_WALLPAPER + "home_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_HOME_SUPER_WALLPAPER_DARK =
            DIR_SUPER_WALLPAPER + "home_wallpaper_dark" + JPEG_SUFFIX;
    public static final String PATH_LOCK_SUPER_WALLPAPER =
            DIR_SUPER_WALLPAPER + "lock_wallpaper" + JPEG_SUFFIX;
    public static final String PATH_LOCK_SUPER_WALLPAPER_DARK =
            DIR_SUPER_WALLPAPER + "lock_wallpaper_dark" + JPEG_SUFFIX;
    /**
     * Power-saving wallpaper has one file that is returned whatever flag is asked for.
     */
    public static final String DIR_SUPER_SAVE_WALLPAPER =
            DIR_WALLPAPER_MAGIC + "super_save_power" + File.separatorChar;
    public static final String PATH_SUPER_SAVE_WALLPAPER =
            DIR_SUPER_SAVE_WALLPAPER + "wallpaper" + JPEG_SUFFIX;

    /**
     * XML metadata files, one per flag, resolved by getWallpaperDataPath.
     */
    public static final String DIR_WALLPAPER_DATA = DIR_WALLPAPER_MAGIC + "data" + File.separatorChar;
    public static final String WALLPAPER_DATA_HOME = DIR_WALLPAPER_DATA + "home.xml";
    public static final String WALLPAPER_DATA_SMALL_HOME = DIR_WALLPAPER_DATA + "small_home.xml";
    public static final String WALLPAPER_DATA_LOCK = DIR_WALLPAPER_DATA + "lock.xml";
    public static final String WALLPAPER_DATA_SMALL_LOCK = DIR_WALLPAPER_DATA + "small_lock.xml";

    // "which" flags: 1 = home, 2 = lock, 4 = small home, 8 = small lock
    public static int getWhichFromPathName(@NonNull String path) {
        // Expects a bare file name, not a full path, because only the start of the string is
        // tested. For example, "home_wallpaper_small.jpg" gives 4, "lock_wallpaper_video.mp4"
        // gives 2, and anything starting with "/" gives 0. Home is tested before lock, and
        // "_small" anywhere in the name selects the small flag.
        return path.startsWith(HOME_WALLPAPER_LABEL) ?
                (path.contains(SMALL_WALLPAPER_LABEL) ?
                        4 :
                        1) :
                (path.startsWith(LOCK_WALLPAPER_LABEL) ?
                        (path.contains(SMALL_WALLPAPER_LABEL) ?
                                8 :
                                2) : 0);
    }

    /**
     * Exact string equality against the directory constants, so a directory given without its
     * trailing separator, or a file path inside it, falls through to "default". Except for
     * "default", the strings returned are the same keys that getWallpaperPath and
     * getWallpaperPathsForWhich switch on.
     */
    public static String getTypeFromPath(@NonNull  String pathName) {
        if (DIR_MI_WALLPAPER.equals(pathName)) {
            return "image";
        } else if (DIR_WALLPAPER_DARK_MODE.equals(pathName)) {
            return "dark";
        } else if (DIR_VIDEO_WALLPAPER.equals(pathName)) {
            return "video";
        } else if (DIR_GALLERY_WALLPAPER.equals(pathName)) {
            return "gallery";
        } else if (DIR_MAML_WALLPAPER.equals(pathName)) {
            return "maml";
        } else if (DIR_SUPER_WALLPAPER.equals(pathName)) {
            return "super_wallpaper";
        } else if (DIR_SUPER_SAVE_WALLPAPER.equals(pathName)) {
            return "super_save_power";
        } else if (DIR_SENSOR_WALLPAPER.equals(pathName)) {
            return "sensor";
        }
        return "default";
    }

    /**
     * Tries three sources in turn, moving to the next only while the result is still empty: the
     * "default_lock_wallpaper_path" string in the "android.miui" package, this app's
     * default_lock_wallpaper_path, then default_lock_mi_wallpaper_path. The result can still be
     * empty if all three are empty.
     */
    public static String getDefaultLockWallpaperFilePath(Context context) {
        String lockWallpaperPath = "";
        Resources myResources = context.getResources();
        try {
            // A lookup by name is used because the resource lives in another package; any
            // exception here is only logged, and the fallbacks below still run.
            final int lockScreenResId = myResources.getIdentifier(
                    "default_lock_wallpaper_path", "string", "android.miui");
            // getIdentifier returns 0 when no such resource exists, in which case the path stays
            // empty and a fallback is used.
            if (lockScreenResId != 0) {
                lockWallpaperPath = myResources.getString(lockScreenResId);
            }
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "get default_lock_wallpaper_path fail");
        }
        if (TextUtils.isEmpty(lockWallpaperPath)) {
            lockWallpaperPath = context.getString(R.string.default_lock_wallpaper_path);
        }
        if (TextUtils.isEmpty(lockWallpaperPath)) {
            lockWallpaperPath = context.getString(R.string.default_lock_mi_wallpaper_path);
        }
        return lockWallpaperPath;
    }

    public static boolean isDefaultDarkWallpaperFileExits() {
        // Checks the file system on each call; nothing is cached.
        return new File(DEFAULT_DARK_WALLPAPER_PATH).exists();
    }

    @Nullable
    public static ParcelFileDescriptor getParcelFileDescriptorFromPath(@NonNull String path) {
        File realFile = new File(path);
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(realFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return pfd;
    }

    @Nullable
    public static String getWallpaperPath(@NonNull String wallpaperType,
                                          int which,
                                          boolean isDarkMode,
                                          boolean isVideoPreview) {
        String path = null;
        switch (wallpaperType) {
            case "image" :
                path = getImageWallpaperPath(which);
                break;
            case "dark":
                path = getDarkModeWallpaperPath(which, isDarkMode);
                break;
            case "video" :
                path = getVideoWallpaperPath(which,  isVideoPreview);
                break;
            case "sensor" :
                path = getSensorWallpaperPath(which, isVideoPreview);
                break;
            case "super_wallpaper" :
                path = getSuperWallpaperPath(which, isDarkMode);
                break;
            case "super_save_power" :
                // The power-saving type ignores which, so even flag 0 yields a path here.
                path = PATH_SUPER_SAVE_WALLPAPER;
                break;
            case "gallery" :
                path = getGalleryWallpaperPath(which);
                break;
            case "maml" :
                path = getMamlWallpaperPath(which);
                break;
            default:
                break;
        }
        return path;
    }

    /**
     * Collects every variant stored for one flag of one type, listing the normal or full file
     * before the dark or preview one. An unknown type gives an empty list. A flag the resolver
     * rejects adds null entries instead of skipping them: "super_wallpaper" with flag 4 gives a
     * list of two nulls. For example, type "video" with flag 2 gives [LOCK_VIDEO_FILE,
     * LOCK_VIDEO_PREVIEW].
     */
    public static List<String> getWallpaperPathsForWhich(int which, @NonNull String type) {
        List<String> paths = new ArrayList<>();
        switch (type) {
            case "image" :
                paths.add(getImageWallpaperPath(which));
                break;
            case "dark":
                paths.add(getDarkModeWallpaperPath(which,false));
                paths.add(getDarkModeWallpaperPath(which,true));
                break;
            case "video" :
                paths.add(getVideoWallpaperPath(which, false));
                paths.add(getVideoWallpaperPath(which, true));
                break;
            case "sensor" :
                paths.add(getSensorWallpaperPath(which, false));
                paths.add(getSensorWallpaperPath(which, true));
                break;
            case "super_wallpaper" :
                paths.add(getSuperWallpaperPath(which, false));
                paths.add(getSuperWallpaperPath(which, true));
                break;
            case "super_save_power" :
                paths.add(PATH_SUPER_SAVE_WALLPAPER);
                break;
            case "gallery" :
                paths.add(getGalleryWallpaperPath(which));
                break;
            case "maml" :
                paths.add(getMamlWallpaperPath(which));
                break;
            default:
                break;
        }
        return paths;
    }

    /**
     * Matches single flags only; combined values such as 3 (home and lock) or 0 return null, and
     * the other per-type resolvers share this rule.
     */
    public static String getImageWallpaperPath(int which) {
        switch (which) {
            case 1:
                return PATH_MI_HOME_WALLPAPER;
            case 2:
                return PATH_MI_LOCK_WALLPAPER;
            case 4 :
                return PATH_MI_HOME_WALLPAPER_SMALL;
            case 8 :
                return PATH_MI_LOCK_WALLPAPER_SMALL;
            default:
                break;
        }
        return null;
    }

    /**
     * Flag picks the home, lock or small slot and useDark picks between the "_dark" and plain file
     * in that slot. For example, flag 4 with useDark true gives
     * PATH_DARK_MODE_HOME_WALLPAPER_DARK_SMALL.
     */
    public static String getDarkModeWallpaperPath(int which, boolean useDark) {
        switch (which) {
            case 1:
                return useDark ? PATH_DARK_MODE_HOME_WALLPAPER_DARK : PATH_DARK_MODE_HOME_WALLPAPER;
            case 2:
                return useDark ? PATH_DARK_MODE_LOCK_WALLPAPER_DARK : PATH_DARK_MODE_LOCK_WALLPAPER;
            case 4:
                return useDark ? PATH_DARK_MODE_HOME_WALLPAPER_DARK_SMALL :
                        PATH_DARK_MODE_HOME_WALLPAPER_SMALL;
            case 8:
                return useDark ? PATH_DARK_MODE_LOCK_WALLPAPER_DARK_SMALL :
                        PATH_DARK_MODE_LOCK_WALLPAPER_SMALL;
            default:
                break;
        }
        return null;
    }

    /**
     * isPreview picks the .jpg thumbnail over the .mp4 clip for the same flag; flags other than 1,
     * 2, 4 and 8 give null.
     */
    public static String getVideoWallpaperPath(int which, boolean isPreview) {
        switch (which) {
            case 1:
                return isPreview ? HOME_VIDEO_PREVIEW : HOME_VIDEO_FILE;
            case 2:
                return isPreview ? LOCK_VIDEO_PREVIEW : LOCK_VIDEO_FILE;
            case 4:
                return isPreview ? HOME_VIDEO_PREVIEW_SMALL : HOME_VIDEO_FILE_SMALL;
            case 8:
                return isPreview ? LOCK_VIDEO_PREVIEW_SMALL : LOCK_VIDEO_FILE_SMALL;
            default:
                break;
        }
        return null;
    }
    /**
     * Mirrors getVideoWallpaperPath but resolves into the sensor directory.
     */
    public static String getSensorWallpaperPath(int which, boolean isPreview) {
        switch (which) {
            case 1:
                return isPreview ? HOME_SENSOR_PREVIEW : HOME_SENSOR_FILE;
            case 2:
                return isPreview ? LOCK_SENSOR_PREVIEW : LOCK_SENSOR_FILE;
            case 4:
                return isPreview ? HOME_SENSOR_PREVIEW_SMALL : HOME_SENSOR_FILE_SMALL;
            case 8:
                return isPreview ? LOCK_SENSOR_PREVIEW_SMALL : LOCK_SENSOR_FILE_SMALL;
            default:
                break;
        }
        return null;
    }
    /**
     * Single file per flag, with no dark or preview variant.
     */
    public static String getGalleryWallpaperPath(int which) {
        switch (which) {
            case 1:
                return PATH_GALLERY_HOME_WALLPAPER;
            case 2:
                return PATH_GALLERY_LOCK_WALLPAPER;
            case 4 :
                return PATH_GALLERY_HOME_WALLPAPER_SMALL;
            case 8 :
                return PATH_GALLERY_LOCK_WALLPAPER_SMALL;
            default:
                break;
        }
        return null;
    }

    /**
     * Single file per flag in the maml directory; unmatched flags give null.
     */
    public static String getMamlWallpaperPath(int which) {
        switch (which) {
            case 1:
                return PATH_MAML_HOME_WALLPAPER;
            case 2:
                return PATH_MAML_LOCK_WALLPAPER;
            case 4:
                return PATH_MAML_HOME_WALLPAPER_SMALL;
            case 8:
                return PATH_MAML_LOCK_WALLPAPER_SMALL;
            default:
                break;
        }
        return null;
    }

    /**
     * Handles only flags 1 and 2; the small flags 4 and 8 give null because no small super
     * wallpaper files are defined.
     */
    public static String getSuperWallpaperPath(int which, boolean useDark) {
        switch (which) {
            case 2:
                return useDark ? PATH_LOCK_SUPER_WALLPAPER_DARK : PATH_LOCK_SUPER_WALLPAPER;
            case 1:
                return useDark ? PATH_HOME_SUPER_WALLPAPER_DARK : PATH_HOME_SUPER_WALLPAPER;
            default:
                break;
        }
        return null;
    }

    /**
     * Unlike the other resolvers, this one never returns null: flag 1 and any unmatched value,
     * such as 0 or 3, fall back to home.xml.
     */
    public static String getWallpaperDataPath(int which) {
        String path = WALLPAPER_DATA_HOME;
        switch (which) {
            case 2:
                path = WALLPAPER_DATA_LOCK;
                break;
            case 4:
                path = WALLPAPER_DATA_SMALL_HOME;
                break;
            case 8:
                path = WALLPAPER_DATA_SMALL_LOCK;
                break;
            case 1:
            default:
                break;

        }
        return path;
    }

    /**
     * Appends a separator only when the last character is not already one, so "/a/b" and "/a/b/"
     * both become "/a/b/". An empty argument makes charAt(-1) throw
     * StringIndexOutOfBoundsException. Because DIR_WALLPAPER_MAGIC calls this during class
     * initialization, such a failure would stop the class from loading.
     */
    public static String getMagicPath(String magicPath) {
        if (magicPath.charAt(magicPath.length() - 1)
                != File.separatorChar) {
            magicPath = magicPath + File.separator;
        }
        return magicPath;
    }
}
