package com.miui.miwallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;

import com.miui.miwallpaper.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import miuix.util.Log;

/**
 * The which values (1 home, 2 lock, 4 home and 8 lock of a fold's small screen) with their helpers,
 * and a client of the wallpaper manager service: it binds to MiuiWallPaperControllerService, asks
 * where a wallpaper's files go and writes them there; the service applies the wallpaper once its
 * last file is written.
 */
public class MiuiWallpaperManager {

    private static final String TAG = "MiuiWallpaper-MiuiWallpaperManager";

    /** The device kind from the build: "fold" (a large and a small screen) or "flip". */
    private static final String FOLD_TYPE = SystemProperties.get("ro.product.fold_type", "");
    public static final boolean IS_FOLD_DEVICE = "fold".equals(FOLD_TYPE);
    public static final boolean IS_FLIP_DEVICE = "flip".equals(FOLD_TYPE);
    public static final boolean IS_FOLDABLE_DEVICE = IS_FOLD_DEVICE || IS_FLIP_DEVICE;

    public static final int MI_WALLPAPER_WHICH_ALL = IS_FOLD_DEVICE ? 1 | 2 | 4 | 8 : 1 | 2;

    /** {clock style, alignment}, -1 when unknown. */
    public static final int[] DEFAULT_CLOCK_TYPE_INFO = {-1, -1};

    public static final ComponentName DEFAULT_WALLPAPER_COMPONENT = new ComponentName(
            "com.miui.miwallpaper", "com.miui.miwallpaper.wallpaperservice.ImageWallpaper");
    public static final ComponentName MAML_WALLPAPER_COMPONENT = new ComponentName(
            "com.miui.miwallpaper", "com.miui.miwallpaper.MiWallpaper");
    private static final ComponentName SERVICE_COMPONENT = new ComponentName(
            "com.miui.miwallpaper", "com.miui.miwallpaper.server.MiuiWallPaperControllerService");

    private final Context mContext;
    private IMiuiWallpaperManagerService mService;
    private ServiceConnection mConnection;

    private MiuiWallpaperManager(Context context) {
        mContext = context;
    }

    /**
     * Calls fn once for each which bit set in multiWhich, lowest first.
     */
    public static void forAllWallpaper(Function<Integer, Integer> fn, int multiWhich) {
        for (int which = 1; which <= 8; which <<= 1) {
            if ((multiWhich & which) != 0) {
                fn.apply(which);
            }
        }
    }

    public static boolean isHomeWhich(int which) {
        return which == 1 || which == 4;
    }

    public static boolean isLockWhich(int which) {
        return which == 2 || which == 8;
    }

    /** Home or lock of the main screen, the only whiches the system's WallpaperManager knows. */
    public static boolean isSystemWhich(int which) {
        return which == WallpaperManager.FLAG_SYSTEM || which == WallpaperManager.FLAG_LOCK;
    }

    public static boolean isSingleWhich(int which) {
        return which != 0 && (which & (which - 1)) == 0;
    }

    /** The system's which for the same side: 4 gives 1, 8 gives 2. */
    public static int getSystemWhich(int which) {
        return which == 4 ? 1 : which == 8 ? 2 : which;
    }

    /** The other side on the same screen: 1 and 2, 4 and 8. */
    public static int getAnotherWhichOnSameDisplay(int which) {
        return switch (which) {
            case 1 -> 2;
            case 2 -> 1;
            case 4 -> 8;
            case 8 -> 4;
            default -> throw new IllegalArgumentException("illegal which " + which);
        };
    }

    /**
     * The colour the wallpaper ends in when blurred all the way: its average colour, taken over a
     * grid of up to 64 x 64 pixels. 0 when there is no readable bitmap.
     */
    public static int computeFinalBlurColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            return 0;
        }
        int step = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 64);
        long red = 0, green = 0, blue = 0, count = 0;
        for (int y = step / 2; y < bitmap.getHeight(); y += step) {
            for (int x = step / 2; x < bitmap.getWidth(); x += step) {
                int color = bitmap.getPixel(x, y);
                red += Color.red(color);
                green += Color.green(color);
                blue += Color.blue(color);
                count++;
            }
        }
        return count == 0 ? 0 : Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /**
     * Binds to the wallpaper manager service and hands the connected manager to callback, or null
     * if the service cannot be bound or gives no binder.
     */
    public static void init(Context context, Consumer<MiuiWallpaperManager> callback) {
        MiuiWallpaperManager manager = new MiuiWallpaperManager(context);
        manager.mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                manager.mService = IMiuiWallpaperManagerService.Stub.asInterface(service);
                callback.accept(manager.mService != null ? manager : null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                manager.mService = null;
            }
        };
        if (!context.bindService(new Intent().setComponent(SERVICE_COMPONENT), manager.mConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.getFullLogger(context).error(TAG, "init: bind service fail");
            context.unbindService(manager.mConnection);
            callback.accept(null);
        }
    }

    public void destroy() {
        mContext.unbindService(mConnection);
        mService = null;
    }

    public void setMiuiImageWallpaper(Bitmap bitmap, int which) {
        setWallpaper(which, "image", DEFAULT_WALLPAPER_COMPONENT, new Bundle(), bitmap);
    }

    public void setMiuiImageWallpaper(InputStream stream, int which) {
        setWallpaper(which, "image", DEFAULT_WALLPAPER_COMPONENT, new Bundle(), stream);
    }

    public void setMamlWallpaper(Bitmap bitmap, int which) {
        setWallpaper(which, "maml", MAML_WALLPAPER_COMPONENT, new Bundle(), bitmap);
    }

    public void setMamlWallpaper(InputStream stream, int which) {
        setWallpaper(which, "maml", MAML_WALLPAPER_COMPONENT, new Bundle(), stream);
    }

    public void setFashionGalleryWallpaper(Bitmap bitmap, int which, String json) {
        setWallpaper(which, "gallery", DEFAULT_WALLPAPER_COMPONENT, contentInfo(json), bitmap);
    }

    public void setFashionGalleryWallpaper(InputStream stream, int which, String json) {
        setWallpaper(which, "gallery", DEFAULT_WALLPAPER_COMPONENT, contentInfo(json), stream);
    }

    /**
     * normal and dark go to the light and dark files. current is the one of them for the present
     * mode: it is written last, because its file is the one that commits the wallpaper.
     */
    public void setMiuiDarkModeWallpaper(InputStream current, InputStream normal, InputStream dark, int which) {
        Map<Integer, List<String>> paths = setWallpaper(which, "dark", DEFAULT_WALLPAPER_COMPONENT, new Bundle());
        List<String> files = paths != null ? paths.get(which) : null;
        if (files == null || files.size() < 2) {
            return;
        }
        if (current == dark) {
            write(files.get(0), normal);
            write(files.get(1), dark);
        } else {
            write(files.get(1), dark);
            write(files.get(0), normal);
        }
    }

    public void setMiuiVideoWallpaper(String videoPath, InputStream preview, int which, boolean loop) {
        Bundle info = new Bundle();
        info.putBoolean("loop_video", loop);
        setWallpaper(which, "video", DEFAULT_WALLPAPER_COMPONENT, info, videoPath, preview);
    }

    /**
     * The preview is the dark image in dark mode, the normal one otherwise.
     */
    public void setMiuiSensorWallpaper(String videoPath, InputStream dark, InputStream normal, int which) {
        boolean isDark = (mContext.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        setWallpaper(which, "sensor", DEFAULT_WALLPAPER_COMPONENT, new Bundle(), videoPath,
                isDark ? dark : normal);
        InputStream unused = isDark ? normal : dark;
        if (unused != null && normal != dark) {
            try {
                unused.close();
            } catch (IOException e) {
                Log.getFullLogger(mContext).error(TAG, "close preview fail", e);
            }
        }
    }

    /**
     * The previews of a super wallpaper, which sets home and lock together.
     */
    public void setSuperWallpaper(ComponentName component, Bitmap homeLight, Bitmap homeDark,
            Bitmap lockLight, Bitmap lockDark) {
        setWallpaper(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, "super_wallpaper",
                component, new Bundle(), homeLight, homeDark, lockLight, lockDark);
    }

    private static Bundle contentInfo(String content) {
        Bundle info = new Bundle();
        info.putString("content", content);
        return info;
    }

    /**
     * Writes contents in order to the files the service names, which by which. Each content is a
     * Bitmap, an InputStream or the path of a file to copy.
     */
    private void setWallpaper(int which, String type, ComponentName component, Bundle info, Object... contents) {
        Map<Integer, List<String>> paths = setWallpaper(which, type, component, info);
        if (paths == null) {
            return;
        }
        int index = 0;
        for (int w = 1; w <= 8; w <<= 1) {
            List<String> files = paths.get(w);
            for (int i = 0; files != null && i < files.size() && index < contents.length; i++) {
                write(files.get(i), contents[index++]);
            }
        }
    }

    /**
     * Tells the service a wallpaper of this type is coming and returns the files to write for each
     * which, or null if it refuses. The files of the replaced wallpaper that the new one does not
     * use are deleted.
     */
    private Map<Integer, List<String>> setWallpaper(int which, String type, ComponentName component, Bundle info) {
        IMiuiWallpaperManagerService service = mService;
        if (service == null) {
            Log.getFullLogger(mContext).error(TAG, "setWallpaper " + type + ": service not connected");
            return null;
        }
        info.putString("pending_package", mContext.getPackageName());
        List<String> excludeFiles = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            Map<Integer, List<String>> paths = service.setWallpaper3(which, type, component, excludeFiles, info);
            Log.getFullLogger(mContext).info(TAG, "setWallpaper " + type + " which=" + which + " paths=" + paths);
            if (paths != null) {
                paths.values().forEach(excludeFiles::removeAll);
                MiuiWallpaperFileUtils.removeFile(excludeFiles);
            }
            return paths;
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setWallpaper " + type + " fail", e);
            return null;
        }
    }

    private void write(String path, Object content) {
        if (path == null || content == null) {
            return;
        }
        if (content instanceof Bitmap) {
            ImageUtils.saveBitmapToJPEGFile(path, (Bitmap) content);
        } else if (content instanceof InputStream) {
            MiuiWallpaperFileUtils.copyStreamToWallpaperFile((InputStream) content, path);
        } else {
            try {
                MiuiWallpaperFileUtils.copyStreamToWallpaperFile(new FileInputStream((String) content), path);
            } catch (IOException e) {
                Log.getFullLogger(mContext).error(TAG, "write " + path + " fail", e);
            }
        }
    }
}
