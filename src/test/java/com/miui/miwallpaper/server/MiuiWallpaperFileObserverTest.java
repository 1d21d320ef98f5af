/*
 * Checks that a wallpaper commits only when the file setWallpaper3 announced for the pending
 * change is written and reported closed. The helper paths asks for the paths with a pending
 * package. writeJpeg then writes a real one-colour JPEG there and reports the close. After
 * settling, the stored type, the service's type, the listener call, the primary colour and
 * wallpaper_changed_1 must all reflect the write. Writes to files that no pending change names
 * must leave everything as it was.
 */
package com.miui.miwallpaper.server;

import android.Manifest;
import android.app.WallpaperColors;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A wallpaper file written where setWallpaper3 said is committed by the file observer. */
@RunWith(RobolectricTestRunner.class)
public class MiuiWallpaperFileObserverTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void writtenJpegCommitsThePendingWallpaper() throws Exception {
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        List<String> heard = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // The home listener records type and which, plus the primary colour, so the colour can be
        // traced back to the written file.
        manager.registerWallpaperChangeListener(new IMiuiWallpaperManagerCallback.Stub() {
            @Override
            public void onWallpaperChanged(WallpaperColors wallpaperColors, String type, int which) {
                heard.add(type + " " + which);
                colors.add(wallpaperColors.getPrimaryColor().toArgb());
            }

            @Override
            public void onDrawFrameEnd() {
            }

            @Override
            public void onPartColorComputeComplete(Map colorScheme, Map partIsDeep, int which) {
            }

            @Override
            public void onWallpaperFirstFrameRendered(int which) {
            }
        }, 1, "com.example");

        // The first path announced for an image home is written red; the 1500 ms settle covers the
        // commit and the colour extraction.
        writeJpeg(paths(manager, 1, "image").get(0), Color.RED);
        AppHost.settle(1500);

        assertEquals("image", DataXMLUtils.getMiuiWallpaperData(AppHost.app(), 1).getWallpaperType());
        assertEquals("image", manager.getMiuiWallpaperType(1));
        assertEquals(List.of("image 1"), heard);
        // The margins allow for JPEG loss at quality 95 on pure red.
        assertTrue(Color.red(colors.get(0)) > 240 && Color.green(colors.get(0)) < 16);
        // The pending_package that paths put in the bundle is what ends up in this setting.
        assertEquals("com.example",
                Settings.Secure.getString(AppHost.app().getContentResolver(), "wallpaper_changed_1"));
    }

    @Test
    public void onlyTheFileThePendingWallpaperNamesCommitsIt() throws Exception {
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        // No set call announced a lock image: its file is ignored.
        writeJpeg(MiuiWallpaperPathUtils.getImageWallpaperPath(2), Color.BLUE);
        // A dark-type home commits by the file of the present (light) mode, not by its dark twin.
        List<String> darkPaths = paths(manager, 1, "dark");
        // A dark type gets two paths. Index 1 is written here, and the assertions below show it
        // commits nothing.
        writeJpeg(darkPaths.get(1), Color.BLACK);
        AppHost.settle(500);
        assertEquals("default", DataXMLUtils.getMiuiWallpaperData(AppHost.app(), 2).getWallpaperType());
        assertNotEquals("dark", manager.getMiuiWallpaperType(1));

        // Writing index 0 does commit home as dark.
        writeJpeg(darkPaths.get(0), Color.WHITE);
        AppHost.settle(500);
        assertEquals("dark", manager.getMiuiWallpaperType(1));
    }

    private static List<String> paths(IMiuiWallpaperManagerService manager, int which, String type)
            throws Exception {
        Bundle info = new Bundle();
        // The pending package travels in the info bundle and is later written to the
        // wallpaper_changed setting.
        info.putString("pending_package", "com.example");
        Map<?, ?> paths = manager.setWallpaper3(which, type,
                MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT, new ArrayList<>(), info);
        @SuppressWarnings("unchecked")
        List<String> files = (List<String>) paths.get(which);
        return files;
    }

    /** Writes a real JPEG of one colour and delivers the kernel's CLOSE_WRITE for it. */
    private static void writeJpeg(String path, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(108, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(path);
        // try-with-resources closes the stream before fileClosed, so the file is complete when the
        // close is reported.
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out));
        }
        AppHost.fileClosed(file);
    }
}
