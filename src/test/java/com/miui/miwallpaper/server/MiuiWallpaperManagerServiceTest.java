package com.miui.miwallpaper.server;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app runs before setup has switched to the first user; when setup sets
 * initial_user_switch, the service gives the system back the wallpaper file it lost and drops an
 * effect that the lock wallpaper can no longer have.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuiWallpaperManagerServiceTest {
    private static File sData;

    @BeforeClass
    public static void device() throws Exception {
        sData = new File(AppHost.device(), "theme_magic/users/0/wallpaper/data");
    }

    /** The same colour within JPEG's error. */
    static boolean near(int color, int pixel) {
        return Math.abs(Color.red(color) - Color.red(pixel)) < 16
                && Math.abs(Color.green(color) - Color.green(pixel)) < 16
                && Math.abs(Color.blue(color) - Color.blue(pixel)) < 16;
    }

    static String xml(String name) throws Exception {
        return Files.readString(new File(sData, name).toPath());
    }

    @Test
    public void setupDoneRestoresTheSystemWallpaperAndChecksEffects() throws Exception {
        AppHost.settle(1000);
        Application app = AppHost.app();
        AppHost.applyWallpaper(WallpaperManager.FLAG_SYSTEM, "image",
                AppHost.jpeg(108, 240, Color.BLUE), new Bundle());
        Bundle moruGlass = new Bundle();
        moruGlass.putInt("effect_id", 10001);
        AppHost.applyWallpaper(WallpaperManager.FLAG_LOCK, "image",
                AppHost.jpeg(108, 240, Color.GREEN), moruGlass);
        AppHost.settle(1500);
        assertTrue(xml("lock.xml").contains(" effect_id=\"10001\""));
        // the theme's carousel now changes the lock wallpaper, and the system lost its file
        Settings.System.putString(app.getContentResolver(), "lock_wallpaper_provider_authority",
                "com.android.thememanager.theme_auto_change_wallpaper");
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(app);
        wallpaperManager.setBitmap(null, null, true, WallpaperManager.FLAG_SYSTEM);
        AppHost.settle(500);
        assertFalse(PreferenceUtils.hasRecalculatedStatusBar(app));

        Settings.Secure.putInt(app.getContentResolver(), "initial_user_switch", 1);
        AppHost.settle(1500);
        Bitmap system = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(system);
        assertTrue(near(Color.BLUE, system.getPixel(50, 100)));
        assertTrue(xml("lock.xml").contains(" effect_id=\"0\""));
        assertTrue(xml("home.xml").contains(" type=\"image\""));
        // the colours are computed again once, 3 s after the process start
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        AppHost.settle(1000);
        assertTrue(PreferenceUtils.hasRecalculatedStatusBar(app));
    }
}
