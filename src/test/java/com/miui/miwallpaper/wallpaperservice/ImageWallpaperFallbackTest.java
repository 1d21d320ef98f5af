/*
 * Shows the home image engine on a stored image, gives the system wallpaper a bitmap of its own,
 * deletes the stored image file and starts a new engine. The sizes are chosen to tell the sources
 * apart: the stored image is 1440x2560 and the system bitmap is 720x1280, so the bitmap loaded
 * into the GL program shows which source the engine fell back to.
 */
package com.miui.miwallpaper.wallpaperservice;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Error path: when the stored image file is gone, the engine shows the system's wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageWallpaperFallbackTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void missingImageFileFallsBackToTheSystemWallpaper() throws Exception {
        // Flag 1 stores the image for home, under the path that is deleted below.
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1440, 2560, Color.BLUE), new Bundle());
        ServiceController<ImageWallpaper> first = Robolectric.buildService(ImageWallpaper.class).create();
        AppHost.showEngine(first.get(), 1);
        // The system bitmap is set only after the first engine is up, so that engine shows the
        // stored image and only the restarted one needs the fallback.
        WallpaperManager.getInstance(AppHost.app()).setBitmap(
                Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888), null, true,
                WallpaperManager.FLAG_SYSTEM);
        File image = new File(AppHost.device(), "theme_magic/users/0/wallpaper/image/home_wallpaper.jpg");
        // File.delete returns true only if the file existed, so this also checks that the path
        // matches where the image was stored.
        assertEquals(true, image.delete());

        // The system restarts the wallpaper service; the new engine reloads the wallpaper.
        first.destroy();
        WallpaperService.Engine engine = AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1);
        ImageEngineImpl desktop = (ImageEngineImpl) AppHost.field(engine, "mEngineService");
        // The bitmap read here is the one handed to the renderer's GL program, which is what the
        // screen would draw.
        Bitmap shown = desktop.getRenderer().mAnimator.mProgram.mBitmap;
        assertEquals(720, shown.getWidth());
        assertEquals(1280, shown.getHeight());
    }
}
