package com.miui.miwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import miuix.util.Log;

/**
 * File work on the wallpaper folders. Nothing here throws: a failure is logged and the result says
 * whether it worked.
 */
public class MiuiWallpaperFileUtils {

    private static final String TAG = "MiuiWallpaper-FileUtils";

    private MiuiWallpaperFileUtils() {
    }

    public static boolean mkdirs(File dir, int mode) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.getLogcatLogger().error(TAG, "mkdirs fail, " + dir);
            return false;
        }
        return chmod(dir, mode);
    }

    public static boolean createNewFile(File file, int mode) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            Log.getLogcatLogger().error(TAG, "createNewFile fail, " + file, e);
            return false;
        }
        return chmod(file, mode);
    }

    /**
     * Renames the file, or copies it and deletes the source when a rename is not possible.
     */
    public static boolean move(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.getLogcatLogger().error(TAG, "move fail, " + from + " -> " + to, e);
            return false;
        }
    }

    /**
     * Writes the whole stream to path, replacing the file, and closes the stream. The close of the
     * written file is what the wallpaper file observer commits.
     */
    public static boolean copyStreamToWallpaperFile(InputStream inputStream, String path) {
        if (inputStream == null || path == null) {
            return false;
        }
        try (InputStream in = inputStream) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.getLogcatLogger().error(TAG, "copyStreamToWallpaperFile fail, " + path, e);
            return false;
        }
    }

    public static void deleteFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        if (folder.exists() && !folder.delete()) {
            Log.getLogcatLogger().warn(TAG, "deleteFolder fail, " + folder);
        }
    }

    public static void removeFile(List<String> paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path != null && new File(path).delete()) {
                Log.getLogcatLogger().info(TAG, "removeFile " + path);
            }
        }
    }

    public static Bitmap readFromFile(ParcelFileDescriptor pfd) {
        return readFromFile(pfd, null);
    }

    /**
     * Decodes the file, into reuseBitmap when it can hold the image. The result is mutable, so it
     * can be reused by the next decode. Null if there is no file or it cannot be decoded.
     */
    public static Bitmap readFromFile(ParcelFileDescriptor pfd, Bitmap reuseBitmap) {
        if (pfd == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        if (reuseBitmap != null && reuseBitmap.isMutable() && !reuseBitmap.isRecycled()) {
            options.inBitmap = reuseBitmap;
        }
        try {
            return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
        } catch (IllegalArgumentException e) {
            // The image does not fit into reuseBitmap: decode into a new bitmap.
            options.inBitmap = null;
            return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
        } catch (OutOfMemoryError e) {
            Log.getLogcatLogger().error(TAG, "readFromFile fail", e);
            return null;
        }
    }

    private static boolean chmod(File file, int mode) {
        try {
            Os.chmod(file.getPath(), mode);
            return true;
        } catch (ErrnoException e) {
            Log.getLogcatLogger().error(TAG, "chmod fail, " + file, e);
            return false;
        }
    }
}
