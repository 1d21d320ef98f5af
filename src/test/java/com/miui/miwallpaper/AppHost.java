package com.miui.miwallpaper;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperColors;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.miui.miwallpaper.server.MiuiWallPaperControllerService;
import com.miui.miwallpaper.server.MiuiWallpaperFileObserver;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the system does around the app, for the start and the tests: it attaches wallpaper
 * engines through the service binder and drives their callbacks, binds the app's services, and
 * delivers the file events the kernel would.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * The device the app is built for (an OS version code, the Android 15 it runs on, an
     * always-on display), and a
     * theme folder of its own unless -Dtheme.root names one. Call before the app starts, that is
     * in @BeforeClass.
     */
    public static File device() throws Exception {
        ShadowSystemProperties.override("ro.mi.os.version.code", "2");
        ShadowSystemProperties.override("ro.miui.ui.version.code", "15");
        ShadowSystemProperties.override("ro.feature.support_aod", "true");
        if (System.getProperty("theme.root") == null) {
            File root = Files.createTempDirectory("theme-root").toFile();
            System.setProperty("theme.root", root.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        }
        return new File(System.getProperty("theme.root"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A real JPEG of one colour, in the app's cache folder (removed with the host's files). */
    public static File jpeg(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("wallpaper", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Turns the screen on as the device's display reports it (Robolectric leaves the display's
     * committed state unknown), so that an engine the system shows reports itself visible.
     */
    public static void screenOn() throws Exception {
        Object global = Shadow.extract(DisplayManagerGlobal.getInstance());
        Map<?, ?> displays = (Map<?, ?>) field(field(global, "mDm"), "displayInfos");
        ((DisplayInfo) displays.get(Display.DEFAULT_DISPLAY)).committedState = Display.STATE_ON;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The wallpaper manager binder as another app gets it, with the given permissions. */
    public static IMiuiWallpaperManagerService wallpaperManager(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
        MiuiWallPaperControllerService service =
                Robolectric.buildService(MiuiWallPaperControllerService.class).create().get();
        return IMiuiWallpaperManagerService.Stub.asInterface(service.onBind(new Intent()));
    }

    /**
     * Applies a wallpaper file as another app does: asks the service for the paths, writes the
     * file there, and delivers the write event to the service's file observer.
     */
    public static void applyWallpaper(int which, String type, File source, Bundle info)
            throws Exception {
        IMiuiWallpaperManagerService manager = wallpaperManager(Manifest.permission.SET_WALLPAPER);
        info.putString("content", type);
        Map<?, ?> paths = manager.setWallpaper3(which, type, null, new ArrayList<>(), info);
        for (Object path : (List<?>) paths.get(which)) {
            File target = new File((String) path);
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            fileClosed(target);
        }
        idle();
    }

    /**
     * Applies a wallpaper of several files (a video and its preview image): each path the service
     * gives gets the file with its extension, else the first; a video written there is made known
     * to the device's media framework (MediaHost).
     */
    public static void applyWallpaper(int which, String type, Bundle info, File... sources)
            throws Exception {
        IMiuiWallpaperManagerService manager = wallpaperManager(Manifest.permission.SET_WALLPAPER);
        info.putString("content", type);
        Map<?, ?> paths = manager.setWallpaper3(which, type, null, new ArrayList<>(), info);
        for (Object path : (List<?>) paths.get(which)) {
            File target = new File((String) path);
            String extension = target.getName().substring(target.getName().lastIndexOf('.'));
            File source = Arrays.stream(sources).filter(f -> f.getName().endsWith(extension))
                    .findFirst().orElse(sources[0]);
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (extension.equals(".mp4")) {
                MediaHost.register(target);
            }
            fileClosed(target);
        }
        idle();
    }

    /** Delivers CLOSE_WRITE for a file to the service's observer of its folder. */
    public static void fileClosed(File file) throws Exception {
        for (Field field : MiuiWallpaperManagerService.class.getDeclaredFields()) {
            if (field.getType() != MiuiWallpaperFileObserver.class) {
                continue;
            }
            field.setAccessible(true);
            MiuiWallpaperFileObserver observer;
            // The service starts watching on its worker thread; events come once it watches.
            while ((observer = (MiuiWallpaperFileObserver) field.get(
                    MiuiWallpaperManagerService.getInstance())) == null) {
                settle(50);
            }
            Field root = MiuiWallpaperFileObserver.class.getDeclaredField("mRootPath");
            root.setAccessible(true);
            if (new File((String) root.get(observer)).equals(file.getParentFile())) {
                observer.onEvent(FileObserver.CLOSE_WRITE, file.getName());
            }
        }
    }

    /**
     * Attaches an engine the way the system does (through the service's binder), then drives it
     * through the surface, visibility and offset callbacks the system calls to show it.
     */
    public static WallpaperService.Engine showEngine(WallpaperService service, int which)
            throws Exception {
        screenOn();
        WallpaperService.Engine engine = attach(service, which, false);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, 1080, 2400);
        engine.onSurfaceRedrawNeeded(holder);
        ((IWallpaperEngine) field(engine, "mIWallpaperEngine")).setVisibility(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, 540, 0);
        idle();
        return engine;
    }

    /**
     * Attaches an engine through the service's binder, as the system does for a wallpaper, or
     * as the wallpaper picker does for a preview.
     */
    public static WallpaperService.Engine attach(WallpaperService service, int which,
            boolean preview) throws Exception {
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        binder.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors,
                    int displayId) {
            }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 2400,
                new Rect(), Display.DEFAULT_DISPLAY, which, null);
        idle();
        return (WallpaperService.Engine) field(attached[0], "mEngine");
    }

    /** Reads a field of the app's own object, as a test looks into state. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs what is due on every looper (the main one and the app's worker threads). */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // A worker thread's looper that quits meanwhile can no longer be idled.
                        if (!quitting(looper)) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    private static boolean quitting(Looper looper) {
        try {
            return (Boolean) field(looper.getQueue(), "mQuitting");
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for work that the app runs on its coroutine threads. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    /** Calls a provider of the app from another installed app, through its binder. */
    public static Bundle callProvider(String caller, String authority, String method, String arg,
            Bundle extras) throws Exception {
        int uid = 10000 + Math.abs(caller.hashCode() % 10000);
        PackageInfo info = new PackageInfo();
        info.packageName = caller;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = caller;
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
        IContentProvider provider = app().getContentResolver()
                .acquireContentProviderClient(authority).getLocalContentProvider()
                .getIContentProvider();
        ShadowBinder.setCallingUid(uid);
        try {
            return provider.call(new AttributionSource(uid, caller, null), authority, method, arg,
                    extras);
        } finally {
            ShadowBinder.reset();
        }
    }

    /**
     * Installs another app's content provider under authority; the list gets each method called
     * on it, in order, followed by its extras when it has any.
     */
    public static List<String> providerCalls(String authority) {
        return Robolectric.setupContentProvider(CallRecorder.class, authority).mCalls;
    }

    /** A provider of another app that only notes the methods called on it. */
    public static class CallRecorder extends ContentProvider {
        private final List<String> mCalls = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            mCalls.add(extras == null ? method : method + " " + extras);
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
