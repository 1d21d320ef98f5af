package com.miui.miwallpaper.keyguard;

import android.content.ComponentName;
import android.content.Intent;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The window that shows the lock wallpaper before Android V. The host is Android 15, where the
 * controller picks the V one, so this one is made here as the controller makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuiKeyguardWallpaperWindowControllerTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void lockTypeAddsAndRemovesTheKeyguardEngine() throws Exception {
        MiuiKeyguardPictorialWallpaper service =
                Robolectric.buildService(MiuiKeyguardPictorialWallpaper.class).create().get();
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), MiuiKeyguardPictorialWallpaper.class),
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        MiuiKeyguardWallpaperWindowController window = new MiuiKeyguardWallpaperWindowController(AppHost.app());

        window.updateWallpaperType("image");
        AppHost.idle();
        assertTrue(window.isConnected());
        // a super wallpaper draws the lock screen itself
        window.updateWallpaperType("super_wallpaper");
        AppHost.idle();
        assertFalse(window.isConnected());
        window.updateWallpaperType("video");
        AppHost.idle();
        assertTrue(window.isConnected());
    }
}
