/*
 * Checks the app's first start on a device that AppHost sets up. Once startup settles, the app has
 * broadcast its process start and written default-type home and lock data files. It has also moved
 * initial_user_switch from 1 to 2 and stored version codes in device-protected preferences.
 */
package com.miui.miwallpaper;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts from the manifest on a device whose setup has switched to its first user
 * (Secure initial_user_switch = 1), so the first-boot fix-up runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class MiWallpaperApplicationTest {
    private static File sRoot;

    @BeforeClass
    public static void device() throws Exception {
        sRoot = AppHost.device();
        // Set before any test runs, so 1 is the value the app finds when it starts.
        Settings.Secure.putInt(null, "initial_user_switch", 1);
    }

    @Test
    public void startWritesTheWallpaperDataAndRunsTheFirstBootFixUp() throws Exception {
        // Gives the startup work time to finish before anything is checked.
        AppHost.settle(2000);
        Application app = AppHost.app();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .anyMatch("miui.action.WALLPAPER_PROCESS_START"::equals));
        // The data directory lies under the root that AppHost.device returned, in user 0's folder.
        File data = new File(sRoot, "theme_magic/users/0/wallpaper/data");
        for (String name : new String[]{"home.xml", "lock.xml"}) {
            assertTrue(name, Files.readString(new File(data, name).toPath())
                    .contains(" type=\"default\""));
        }
        // initState ran and marked itself done
        assertEquals(2, Settings.Secure.getInt(app.getContentResolver(), "initial_user_switch", 0));
        SharedPreferences versions = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("mi_super_wallpaper_shared_pref", 0);
        assertEquals(15, versions.getInt("pref_key_current_miui_version_code", 0));
        assertEquals(2, versions.getInt("pref_key_os_miui_version_code", 0));
        assertEquals(35, versions.getInt("pref_key_current_android_version_code", 0));
    }
}
