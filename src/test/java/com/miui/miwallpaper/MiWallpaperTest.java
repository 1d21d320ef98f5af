/*
 * Tests the theme-package wallpaper service through its engines and broadcasts. Each test builds
 * the service, gets an engine from AppHost, writes zip packages with themePackage and sends update
 * broadcasts with send. It then reads engine state by reflection: the loaded path, the render
 * thread and the numbers the engine gave the scene. The desktop test creates a package under the
 * system theme path, then removes it and any directories it made.
 */
package com.miui.miwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import miui.maml.ScreenContext;

/** The theme-package wallpaper loads the package that the theme app puts in place. */
@RunWith(RobolectricTestRunner.class)
public class MiWallpaperTest {
    /** The path the engine reads first; the test makes it and removes it again. */
    private static final File RUNTIME = new File("/data/system/theme/miwallpaper");

    @BeforeClass
    public static void device() throws Exception {
        // The returned root is not needed here; the call only prepares the device.
        AppHost.device();
    }

    /** A theme package: a zip with the scene's manifest, or a broken one without it. */
    private static File themePackage(File file, boolean withManifest) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // With withManifest false, the zip holds only an image entry, which the engine fails
            // to load as a scene.
            zip.putNextEntry(new ZipEntry(withManifest ? "manifest.xml" : "wallpaper.jpg"));
            zip.write("<Wallpaper/>".getBytes());
            zip.closeEntry();
        }
        file.deleteOnExit();
        return file;
    }

    private static WallpaperService service() {
        // Each call builds and creates a new service instance.
        return Robolectric.buildService(MiWallpaper.class).create().get();
    }

    /** A number the engine gave the theme scene. */
    private static double variable(WallpaperService.Engine engine, String name) throws Exception {
        Object variables = ((ScreenContext) AppHost.field(engine, "mContext")).mVariables;
        // The lock on the variables object is held for the read, as the engine's thread runs
        // alongside the test.
        synchronized (variables) {
            return (Double) ((Map<?, ?>) AppHost.field(variables, "mNumbers")).get(name);
        }
    }

    private static boolean logged(String message) {
        // Whole messages are compared, so a log line matches only if it is exactly equal.
        return ShadowLog.getLogsForTag("MiWallpaper").stream().anyMatch(e -> e.msg.equals(message));
    }

    private static void send(Intent intent) {
        AppHost.app().sendBroadcast(intent);
        // Idling after sending lets the receiver handle the broadcast before the caller checks
        // anything.
        AppHost.idle();
    }

    @Test
    public void desktopLoadsThePackageOnceItIsThereAndTakesOffsetsAndTouches() throws Exception {
        File top = RUNTIME.getParentFile();
        // Climbs to the topmost missing ancestor of the package, or stops at its parent if that
        // exists. made records whether the test will create top, so cleanup deletes only what the
        // test made.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        boolean made = !top.exists();
        try {
            AppHost.screenOn();
            WallpaperService.Engine engine = AppHost.showEngine(service(), 1);
            // Without the runtime package, the engine first tries the package under /system/media,
            // and its thread is still null.
            assertTrue(logged("initEngine: /system/media/theme/.data/content/miwallpaper/miwallpaper.mrc"));
            assertNull(AppHost.field(engine, "mThread"));

            RUNTIME.getParentFile().mkdirs();
            themePackage(RUNTIME, true);
            // The desktop update makes the engine load again; it now finds the runtime package and
            // starts its thread.
            send(new Intent(MiWallpaper.ACTION_UPDATE_DESKTOP_MIWALLPAPER));
            assertTrue(logged("initEngine: " + RUNTIME));
            Thread thread = (Thread) AppHost.field(engine, "mThread");
            assertTrue(thread.isAlive());

            // The arguments are the x and y offsets, the x and y steps, then the x and y pixel
            // offsets. The scene receives the x offset, x step and x pixels.
            engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, -270, 0);
            assertEquals(0.25, variable(engine, "wallpaper_offset_x"), 1e-6);
            assertEquals(-270, variable(engine, "wallpaper_offset_pixel_x"), 1e-6);
            assertEquals(0.25, variable(engine, "wallpaper_offset_step"), 1e-6);
            long now = SystemClock.uptimeMillis();
            // A down event at (300, 700) reaches the scene as touch_x and touch_y.
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 700, 0));
            assertEquals(300, variable(engine, "touch_x"), 1e-6);
            assertEquals(700, variable(engine, "touch_y"), 1e-6);

            // A preview update naming another path leaves the desktop engine on the runtime
            // package.
            send(new Intent(MiWallpaper.ACTION_UPDATE_PREVIEW_MIWALLPAPER)
                    .putExtra(MiWallpaper.PREVIEW_MIWALLPAPER_PATH, "/elsewhere.zip"));
            assertEquals(RUNTIME.getPath(), AppHost.field(engine, "mWallpaperPath"));
            // A second desktop update replaces the render thread, and the old one has to end
            // within the 2 s join.
            send(new Intent(MiWallpaper.ACTION_UPDATE_DESKTOP_MIWALLPAPER));
            assertNotSame(thread, AppHost.field(engine, "mThread"));
            thread.join(2000);
            assertFalse(thread.isAlive());
        } finally {
            RUNTIME.delete();
            // Walks up from the parent, deleting each directory while deletion succeeds, up to and
            // including top. Nothing is deleted when top existed before the test.
            for (File dir = RUNTIME.getParentFile(); made && dir.delete() && !dir.equals(top); ) {
                dir = dir.getParentFile();
            }
        }
    }

    @Test
    public void previewLoadsThePathTheBroadcastNamesAtItsSide() throws Exception {
        // This engine starts with no path and so no thread; it loads only what a preview broadcast
        // names.
        WallpaperService.Engine engine = AppHost.attach(service(), 1, true);
        assertNull(AppHost.field(engine, "mThread"));

        File broken = themePackage(File.createTempFile("broken", ".zip"), false);
        send(new Intent(MiWallpaper.ACTION_UPDATE_PREVIEW_MIWALLPAPER)
                .putExtra(MiWallpaper.PREVIEW_MIWALLPAPER_PATH, broken.getPath()));
        // A package without manifest.xml is logged as a failed root and leaves no thread. Its path
        // is still recorded, as a later check shows.
        assertTrue(logged("initEngine: fail to load root"));
        assertNull(AppHost.field(engine, "mThread"));

        File theme = themePackage(File.createTempFile("theme", ".zip"), true);
        // an app without the app's broadcast permission names no path
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing the package lets createPackageContext succeed, so the broadcast comes from
        // that package rather than the app.
        shadowOf(AppHost.app().getPackageManager()).installPackage(other);
        AppHost.app().createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent(MiWallpaper.ACTION_UPDATE_PREVIEW_MIWALLPAPER)
                        .putExtra(MiWallpaper.PREVIEW_MIWALLPAPER_PATH, theme.getPath()));
        AppHost.idle();
        // The other package's broadcast changed nothing; the engine still holds the broken path.
        assertEquals(broken.getPath(), AppHost.field(engine, "mWallpaperPath"));
        send(new Intent(MiWallpaper.ACTION_UPDATE_PREVIEW_MIWALLPAPER)
                .putExtra(MiWallpaper.PREVIEW_MIWALLPAPER_PATH, theme.getPath())
                .putExtra(MiWallpaper.PREVIEW_MIWALLPAPER_SIDE, false));
        // Sent from the app itself, the path is taken. With side false, the preview sits at offset
        // 1 with the pixel offset asserted below.
        assertEquals(theme.getPath(), AppHost.field(engine, "mWallpaperPath"));
        assertTrue(((Thread) AppHost.field(engine, "mThread")).isAlive());
        assertEquals(1, variable(engine, "wallpaper_offset_x"), 1e-6);
        assertEquals(-1080, variable(engine, "wallpaper_offset_pixel_x"), 1e-6);
        // the preview stays at its side while the page scrolls
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -540, 0);
        assertEquals(1, variable(engine, "wallpaper_offset_x"), 1e-6);
        assertEquals(-1080, variable(engine, "wallpaper_offset_pixel_x"), 1e-6);

        // A desktop update does not move the preview engine off the path it was given.
        send(new Intent(MiWallpaper.ACTION_UPDATE_DESKTOP_MIWALLPAPER));
        assertEquals(theme.getPath(), AppHost.field(engine, "mWallpaperPath"));
    }
}
