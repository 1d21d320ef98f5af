/*
 * Queries the search provider the way the settings app does and checks the rows it returns. Each
 * query sets the AOD property first and sets up the provider again, so every test reads the
 * provider under its own AOD value. With AOD there are seven rows, one per super wallpaper and
 * then a final settings row with empty extras. When the theme app's settings activity resolves,
 * every row targets it. Without AOD there are no rows.
 */
package com.miui.superwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;

import com.miui.miwallpaper.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The settings app searches for the super wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class SuperWPSettingsSearchProviderTest {
    private static final Uri URI = Uri.parse("content://com.miui.superwallpaper.search");

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    private static Cursor search(boolean supportAod) {
        // The property is set before the provider is set up, so each provider sees the value its
        // test asks for.
        ShadowSystemProperties.override("ro.feature.support_aod", String.valueOf(supportAod));
        Robolectric.setupContentProvider(SuperWPSettingsSearchProvider.class, URI.getAuthority());
        return AppHost.app().getContentResolver().query(URI, null, null, null, null);
    }

    private static String cell(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    @Test
    public void oneRowPerWallpaperThenTheSettingsRow() {
        Cursor cursor = search(true);
        // Seven rows: six wallpapers and the settings row at the end.
        assertEquals(7, cursor.getCount());
        // Index 5 is the sixth wallpaper row, the last one before the settings row.
        cursor.moveToPosition(5);
        assertEquals("Moon", cell(cursor, "title"));
        assertEquals(String.valueOf(R.mipmap.moon_icon), cell(cursor, "iconResId"));
        assertEquals("com.miui.miwallpaper", cell(cursor, "intentTargetPackage"));
        assertEquals("com.miui.miwallpaper.activity.WallpaperSettingActivity",
                cell(cursor, "intentTargetClass"));
        // The extras cell holds key:value pairs, so each assertion looks for one pair inside the
        // string and prints the whole cell if it fails.
        String extras = cell(cursor, "extras");
        assertTrue(extras, extras.contains("id:moon"));
        assertTrue(extras, extras.contains("package_name:com.miui.miwallpaper.moon"));
        assertTrue(extras, extras.contains("from:search"));
        cursor.moveToLast();
        assertEquals("Super wallpapers", cell(cursor, "title"));
        // The closing settings row opens the settings page and carries no wallpaper extras.
        assertEquals("", cell(cursor, "extras"));
    }

    @Test
    public void rowsOpenTheThemeAppWhenItsSettingsResolve() {
        ComponentName settings = new ComponentName("com.android.thememanager",
                "com.android.thememanager.settings.ThemeAndWallpaperSettingActivity");
        // Registering the activity with the package manager lets it resolve, which decides what
        // every row targets.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(settings);
        Cursor cursor = search(true);
        assertEquals(7, cursor.getCount());
        while (cursor.moveToNext()) {
            // All seven rows, including the settings row, target the theme app's activity once it
            // resolves.
            assertEquals(settings.getClassName(), cell(cursor, "intentTargetClass"));
        }
    }

    @Test
    public void noRowsWithoutAod() {
        // With AOD unsupported the provider returns an empty cursor and not a null one, so
        // getCount succeeds.
        assertEquals(0, search(false).getCount());
    }
}
