/*
 * Checks how the running service reacts to system events in one test whose steps build on each
 * other's state. The events are power saving settings, gallery package removal broadcasts, user
 * removal, a switch to night mode and a change of the lock wallpaper provider authority.
 * Wallpapers are applied through apply, which works as the app's client does: it asks
 * setWallpaper3 for paths, copies JPEGs into them, reports the first file closed and settles.
 * Reordering the steps changes what each assertion sees.
 */
package com.miui.miwallpaper.server;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;
import com.miui.miwallpaper.utils.WallpaperConstants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static com.miui.miwallpaper.server.MiuiWallpaperManagerServiceTest.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The broadcasts and settings changes that the system delivers to the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuiWallpaperManagerServiceReceiversTest {
    /**
     * Root of the per-user wallpaper trees under the device directory; the user removal step
     * creates and expects deletion of user 10's tree here.
     */
    private static File sUsers;

    @BeforeClass
    public static void device() throws Exception {
        sUsers = new File(AppHost.device(), "theme_magic/users");
    }

    /** Applies a wallpaper as the app's own client does, with the default component. */
    private static List<?> apply(IMiuiWallpaperManagerService manager, String type, int... colors)
            throws Exception {
        Bundle info = new Bundle();
        info.putString("content", type);
        // FLAG_SYSTEM is 1, so the path list is taken from key 1 of the returned map.
        List<?> paths = (List<?>) manager.setWallpaper3(WallpaperManager.FLAG_SYSTEM, type,
                MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT, new ArrayList<>(), info).get(1);
        // Colours go to paths in order; a dark pair passes the light one first, then the dark one.
        for (int i = 0; i < colors.length; i++) {
            Files.copy(AppHost.jpeg(108, 240, colors[i]).toPath(), new File((String) paths.get(i)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the first path is reported closed, the file that commits a dark pair in light mode.
        AppHost.fileClosed(new File((String) paths.get(0)));
        AppHost.settle(1000);
        return paths;
    }

    private static int systemPixel(Application app) {
        Bitmap system = shadowOf(WallpaperManager.getInstance(app))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Reads a pixel of the bitmap the shadow WallpaperManager holds for home; a missing bitmap
        // would throw here.
        return system.getPixel(50, 100);
    }

    @Test
    public void runtimeEventsChangeTheWallpaper() throws Exception {
        // Lets the service's start-up work finish before anything is changed.
        AppHost.settle(1000);
        Application app = AppHost.app();
        ContentResolver resolver = app.getContentResolver();
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(
                Manifest.permission.SET_WALLPAPER, "hyper.permission.READ_WALLPAPER");
        apply(manager, "image", Color.BLUE);

        // power saving shows the black wallpaper, then gives the old one back
        Settings.System.putInt(resolver, "power_supersave_mode_open", 1);
        AppHost.settle(1000);
        assertEquals("super_save_power", manager.getMiuiWallpaperType(1));
        // The preview descriptor is closed by try-with-resources; its top-left pixel must be
        // exactly black.
        try (ParcelFileDescriptor preview = manager.getMiuiWallpaperPreview(1)) {
            Bitmap black = BitmapFactory.decodeFileDescriptor(preview.getFileDescriptor());
            assertEquals(Color.BLACK, black.getPixel(0, 0));
        }
        Settings.System.putInt(resolver, "power_supersave_mode_open", 0);
        AppHost.settle(1000);
        assertEquals("image", manager.getMiuiWallpaperType(1));

        // the gallery app is removed: home goes back to the wallpaper before the gallery's;
        // an update of the gallery app changes nothing
        apply(manager, "gallery", Color.RED);
        Uri gallery = Uri.fromParts("package", WallpaperConstants.FASHION_GALLERY_PKG_NAME, null);
        // With EXTRA_REPLACING the removal counts as an update and home stays gallery; without it
        // home returns to the earlier image.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, gallery)
                .putExtra(Intent.EXTRA_REPLACING, true));
        AppHost.settle(500);
        assertEquals("gallery", manager.getMiuiWallpaperType(1));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, gallery));
        AppHost.settle(1000);
        assertEquals("image", manager.getMiuiWallpaperType(1));

        // a removed user's wallpapers are deleted
        assertTrue(new File(sUsers, "10/wallpaper/image").mkdirs());
        // The user handle 10 matches the tree made just above; only that tree is removed, and user
        // 0's home.xml remains.
        app.sendBroadcast(new Intent("android.intent.action.USER_REMOVED")
                .putExtra("android.intent.extra.user_handle", 10));
        AppHost.settle(500);
        assertFalse(new File(sUsers, "10").exists());
        assertTrue(new File(sUsers, "0/wallpaper/data/home.xml").exists());

        // dark mode gives the system the dark one of a light/dark pair
        apply(manager, "dark", Color.WHITE, Color.BLACK);
        assertTrue(near(Color.WHITE, systemPixel(app)));
        RuntimeEnvironment.setQualifiers("+night");
        // Night qualifiers plus onConfigurationChanged make the service push the black file of the
        // pair to the system.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        AppHost.settle(1000);
        assertTrue(near(Color.BLACK, systemPixel(app)));

        // leaving the lock screen magazine tells the magazine and turns its status off
        List<String> magazineCalls =
                AppHost.providerCalls(WallpaperAuthorityUtil.PROVIDER_URI_LOCK_MAGAZINE_DEFAULT);
        // The magazine status is turned on before the authority moves to the theme's. Exactly one
        // subscriptionChange call must reach the magazine, and the status must drop to 0.
        Settings.Secure.putInt(resolver, "lock_screen_magazine_status", 1);
        Settings.System.putString(resolver, "lock_wallpaper_provider_authority",
                WallpaperAuthorityUtil.APPLY_THEME_SET_LOCK_WALLPAPER_AUTHORITY);
        AppHost.settle(500);
        assertEquals(List.of("subscriptionChange"), magazineCalls);
        // The default of -1 tells a missing setting apart from 0.
        assertEquals(0, Settings.Secure.getInt(resolver, "lock_screen_magazine_status", -1));
    }
}
