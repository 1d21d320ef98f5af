package com.miui.miwallpaper.wallpaperservice;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.wallpaperservice.impl.StreamingImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardStreamImageEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Both screens take the streaming image engines while both images carry a shader effect,
 * and switch to the plain image engines and back as the home wallpaper changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEngineSwitchTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void enginesFollowTheStoredWallpapers() throws Exception {
        applyBlurGlassImage(1);
        applyBlurGlassImage(2);
        WallpaperService.Engine home = AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1);
        WallpaperService.Engine lock = AppHost.showEngine(
                Robolectric.buildService(MiuiKeyguardPictorialWallpaper.class).create().get(), 2);
        assertEngines(home, StreamingImageEngineImpl.class, lock, KeyguardStreamImageEngineImpl.class);

        // Another app puts home back to the default wallpaper: the effect is gone on one side.
        AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER)
                .clearWallpaperForPackage(1, "com.example");
        AppHost.settle(300);
        assertEngines(home, DesktopImageEngineImpl.class, lock, KeyguardImageEngineImpl.class);

        // This app gives home an effect again: home streams; a change by one of the platform's
        // own apps leaves the lock engine as it is.
        applyBlurGlassImage(1);
        AppHost.settle(300);
        assertEngines(home, StreamingImageEngineImpl.class, lock, KeyguardImageEngineImpl.class);
    }

    private static void applyBlurGlassImage(int which) throws Exception {
        Bundle info = new Bundle();
        info.putInt("effect_id", 30000);
        AppHost.applyWallpaper(which, "image", AppHost.jpeg(1080, 2400, Color.BLUE), info);
    }

    private static void assertEngines(WallpaperService.Engine home, Class<?> homeEngine,
            WallpaperService.Engine lock, Class<?> lockEngine) throws Exception {
        assertEquals(homeEngine, AppHost.field(home, "mEngineService").getClass());
        assertEquals(lockEngine, AppHost.field(lock, "mEngineService").getClass());
    }
}
