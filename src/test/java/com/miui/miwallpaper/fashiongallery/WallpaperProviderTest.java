/*
 * Calls the app's provider at AUTHORITY through AppHost.callProvider, giving the caller's package
 * name. It checks the returned Bundle and two side effects: the helper singleton's private
 * mUpdateMinute field and the lock_wallpaper_provider_authority system setting. The system UI
 * package may set and read. An unlisted package gets null and changes nothing. A minute that is
 * not a number leaves the field as it was.
 */
package com.miui.miwallpaper.fashiongallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallpaperProviderTest {
    private static final String AUTHORITY = "com.miui.miwallpaper.wallpaper";
    private static final String KEY_AUTHORITY = "lock_wallpaper_provider_authority";

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    /** Calls the provider from another app, through its binder as the system does. */
    private static Bundle call(String caller, String method, String arg) throws Exception {
        return AppHost.callProvider(caller, AUTHORITY, method, arg, null);
    }

    private static int updateMinute() throws Exception {
        // The field is read reflectively as an Object and unboxed to int.
        return (int) AppHost.field(KeyguardWallpaperHelper.getInstance(), "mUpdateMinute");
    }

    /** A listed caller sets the update minute and the authority and reads the lock info. */
    @Test
    public void listedCallerSetsAndReads() throws Exception {
        ContentResolver resolver = AppHost.app().getContentResolver();
        String systemUi = "com.android.systemui";
        // The minute travels as the string arg, and the provider turns it into the int 5 that the
        // next assert reads back.
        assertTrue(call(systemUi, "setLockWallpaperUpdateMinute", "5").getBoolean("result_boolean"));
        assertEquals(5, updateMinute());
        assertTrue(call(systemUi, "setLockWallpaperAuthority", "com.example.lock")
                .getBoolean("result_boolean"));
        assertEquals("com.example.lock", Settings.System.getString(resolver, KEY_AUTHORITY));
        KeyguardWallpaperUtils.updateCurrentWallpaperInfo(AppHost.app(), "{\"id\":\"w2\"}");
        assertEquals("{\"id\":\"w2\"}",
                call(systemUi, "getLockWallpaperInfo", null).getString("result_json"));
        // For a listed caller, an unknown method returns an empty Bundle, unlike the null an
        // unlisted caller gets.
        assertTrue(call(systemUi, "noSuchMethod", null).isEmpty());
    }

    /** A listed caller that sends no extras gets the lock wallpaper. */
    @Test
    public void lockWallpaperWithoutExtras() throws Exception {
        AppHost.applyWallpaper(2, "image", AppHost.jpeg(1080, 2400, Color.RED), new Bundle());
        Bitmap wallpaper = call("com.android.systemui", "getLockWallpaper", null)
                .getParcelable("wallpaper", Bitmap.class);
        // (540, 1200) is the centre of the 1080x2400 image, and the loose thresholds allow for
        // JPEG compression changing the exact red.
        int pixel = wallpaper.getPixel(540, 1200);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    @Test
    public void badMinuteAndUnlistedCallerChangeNothing() throws Exception {
        ContentResolver resolver = AppHost.app().getContentResolver();
        // The current minute is recorded first so the assert after the bad call can compare
        // against it.
        int minute = updateMinute();
        Bundle bad = call("com.android.thememanager", "setLockWallpaperUpdateMinute", "soon");
        // The failed parse returns a Bundle without the result key rather than false.
        assertFalse(bad.containsKey("result_boolean"));
        assertEquals(minute, updateMinute());

        String authority = Settings.System.getString(resolver, KEY_AUTHORITY);
        assertNull(call("com.example.other", "setLockWallpaperAuthority", "com.example.other"));
        assertNull(call("com.example.other", "getLockWallpaperInfo", null));
        // The setting read before the unlisted call must be unchanged after it.
        assertEquals(authority, Settings.System.getString(resolver, KEY_AUTHORITY));
    }
}
