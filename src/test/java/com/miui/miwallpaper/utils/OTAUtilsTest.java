/*
 * Drives the OS version migration without a real system by seeding the stored version codes as an
 * OS 2 device and then calling the colours callback that WallpaperManager keeps in its static
 * globals, as the system would. The class setup pins the OS version property to 3 and seeds the
 * scroll span setting, so the test can see the migration move the stored OS code to 3, set the
 * user switch flag and clear the scroll span. The steps must run in order: a lock change first,
 * then home, then unlock, then a second home change.
 */
package com.miui.miwallpaper.utils;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * After an OTA from OS 2 to OS 3: setup is done before this boot, so the fix-up waits for the
 * system's first home colour change, then migrates and tells the theme app after unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAUtilsTest {
    /**
     * Seeded to 1 in the class setup so that a reset to 0 by the migration can be seen.
     */
    private static final String SCROLL_SPAN = "pref_key_wallpaper_screen_scrolled_span";

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
        // The stored OS code 2 seeded by the test is compared against this 3, which makes the
        // device look freshly updated.
        ShadowSystemProperties.override("ro.mi.os.version.code", "3");
        Settings.Secure.putInt(null, SCROLL_SPAN, 1);
    }

    /** What the system's wallpaper manager tells its listeners when the colours of which change. */
    private static void systemColorsChanged(int which) throws Exception {
        // The static value read here is the object WallpaperManager routes colour changes through;
        // if its class has no onWallpaperColorsChanged(WallpaperColors, int, int), getMethod
        // throws and the test errors instead of failing an assertion.
        Field globals = WallpaperManager.class.getDeclaredField("sGlobals");
        globals.setAccessible(true);
        Object callback = globals.get(null);
        // The colours passed are plain red with no secondary or tertiary colour; only which varies
        // between calls, and the last int is always 0.
        callback.getClass().getMethod("onWallpaperColorsChanged", WallpaperColors.class,
                        int.class, int.class)
                .invoke(callback, new WallpaperColors(Color.valueOf(Color.RED), null, null),
                        which, 0);
        // Gives the app's posted handlers time to react before the caller asserts.
        AppHost.settle(500);
    }

    @Test
    public void homeColourChangeRunsTheOtaFixUpOnce() throws Exception {
        // Lets startup work finish first, so whatever it writes to the preferences is in place
        // before the seeding below overwrites it.
        AppHost.settle(1000);
        Application app = AppHost.app();
        // The same list is asserted empty and then again after unlock, so it has to record calls
        // made after this point.
        List<String> themeCalls = AppHost.providerCalls(
                "com.android.thememanager.check_miui_version");
        SharedPreferences versions = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("mi_super_wallpaper_shared_pref", 0);
        // A fresh device has no stored OS code, which confirms the state before seeding.
        assertEquals(0, versions.getInt("pref_key_os_miui_version_code", 0));
        // commit writes synchronously, so the seeded OS 2 state is in place before the first
        // colour change arrives.
        versions.edit().putInt("pref_key_current_miui_version_code", 15)
                .putInt("pref_key_os_miui_version_code", 2)
                .putInt("pref_key_current_android_version_code", 35).commit();

        // A lock-only change must leave the stored OS code at 2 and the user switch flag unset.
        systemColorsChanged(WallpaperManager.FLAG_LOCK);
        assertEquals(2, versions.getInt("pref_key_os_miui_version_code", 0));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "initial_user_switch", 0));

        // The first home change runs the migration: the stored code moves to 3 and the user switch
        // flag becomes 2.
        systemColorsChanged(WallpaperManager.FLAG_SYSTEM);
        assertEquals(3, versions.getInt("pref_key_os_miui_version_code", 0));
        assertEquals(2, Settings.Secure.getInt(app.getContentResolver(), "initial_user_switch", 0));
        // OS 3 scrolls no static wallpaper with the home screen
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), SCROLL_SPAN, -1));
        // Until the user unlocks, nothing is sent to the theme app.
        assertEquals(List.of(), themeCalls);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        AppHost.settle(500);
        // The theme app receives exactly one call, made only after the unlock broadcast.
        assertEquals(List.of("on_miui_ota_done"), themeCalls);

        // Putting the stored code back to 2 and firing a home change again shows the migration
        // does not run twice: the code stays at 2.
        versions.edit().putInt("pref_key_os_miui_version_code", 2).commit();
        systemColorsChanged(WallpaperManager.FLAG_SYSTEM);
        assertEquals(2, versions.getInt("pref_key_os_miui_version_code", 0));
    }
}
