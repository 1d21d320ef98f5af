/*
 * Stand-in for the system's theme resources (outside code, not served): the theme folders it
 * names. They sit under the folder that the system property "theme.root" sets, by default
 * <java.io.tmpdir>/theme-root, so that no run writes to the device's system folders.
 * A theme component ("lockscreen", "superwallpaper") is a zip package or a folder.
 */
package miui.content.res;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ThemeResources {
    private static final String TAG = "ThemeResources";

    private static final String ROOT = System.getProperty("theme.root",
            new File(System.getProperty("java.io.tmpdir"), "theme-root").getPath());
    private static final String THEME_PATH = ROOT + "/theme/";
    public static final String THEME_MAGIC_PATH = ROOT + "/theme_magic/";

    private static final String LOCKSCREEN = "lockscreen";
    private static final String SUPER_WALLPAPER = "superwallpaper";
    private static final String LOCK_WALLPAPER = "lock_wallpaper";
    private static final String DEFAULT_LOCK_WALLPAPER = ROOT + "/default/" + LOCK_WALLPAPER;

    private static final ThemeResources sSystem = new ThemeResources();

    protected ThemeResources() {
    }

    public static ThemeResources getSystem() {
        return sSystem;
    }

    public boolean containsAwesomeLockscreenEntry(String entry) {
        return containsEntry(LOCKSCREEN, entry);
    }

    public boolean containsSuperWallpaperLockscreenEntry(String entry) {
        return containsEntry(SUPER_WALLPAPER, entry);
    }

    /** The theme's lock-screen wallpaper, else the default one. */
    public File getLockscreenWallpaper() {
        File file = new File(THEME_PATH, LOCK_WALLPAPER);
        return file.isFile() ? file : new File(DEFAULT_LOCK_WALLPAPER);
    }

    private static boolean containsEntry(String component, String entry) {
        File file = new File(THEME_PATH, component);
        if (file.isDirectory()) {
            return new File(file, entry).exists();
        }
        if (!file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry(entry) != null;
        } catch (IOException e) {
            Log.w(TAG, "containsEntry: can't read " + file, e);
            return false;
        }
    }
}
