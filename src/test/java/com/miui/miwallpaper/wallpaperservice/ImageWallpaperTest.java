package com.miui.miwallpaper.wallpaperservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopImageEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home wallpaper service shows the stored image through the desktop image engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageWallpaperTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void showsHomeImageZoomsOnUnlockAndTakesANewImage() throws Exception {
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1440, 2560, Color.BLUE), new Bundle());
        WallpaperService.Engine engine = AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1);
        DesktopImageEngineImpl desktop = (DesktopImageEngineImpl) AppHost.field(engine, "mEngineService");
        DesktopAnimImageWallpaperRenderer renderer =
                (DesktopAnimImageWallpaperRenderer) desktop.getRenderer();
        AnimImageGLProgram program = renderer.mAnimator.mProgram;
        assertEquals(1440, program.mBitmap.getWidth());
        // Centre crop on the 1080x2400 surface: x overflows by (1440 / 2560) / (1080 / 2400).
        assertEquals(1.25f, program.getMVPMatrix()[0], 1e-4f);
        assertEquals(1f, program.getMVPMatrix()[5], 0f);
        assertEquals(true, AppHost.field(engine, "mShownReported"));

        // With the lock screen connected, screen off zooms in; the unlock zoom runs back to 1x
        // and reports its end.
        Robolectric.buildService(MiuiKeyguardPictorialWallpaper.class).create();
        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        manager.showWallpaperScreenOnAnim(false);
        AppHost.idle();
        assertEquals(1f, renderer.getScaleValue(), 0f);
        manager.showWallpaperUnlockAnim();
        AppHost.idle();
        assertEquals(0f, renderer.getScaleValue(), 0f);
        assertEquals(false, AppHost.field(renderer, "mWallpaperScaling"));

        // Another image of the same type updates the engine in place.
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1080, 3000, Color.GREEN), new Bundle());
        AppHost.settle(300);
        assertSame(desktop, AppHost.field(engine, "mEngineService"));
        program = renderer.mAnimator.mProgram;
        assertEquals(3000, program.mBitmap.getHeight());
        // A narrower image overflows in y instead.
        assertEquals(1f, program.getMVPMatrix()[0], 0f);
        assertEquals(1.25f, program.getMVPMatrix()[5], 1e-4f);
    }
}
