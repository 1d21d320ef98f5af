/*
 * Tests the resource provider under Robolectric by calling it through the content resolver for the
 * full list and checking the two Parcelable arrays it returns. Each test first fakes installed
 * wallpaper apps with install, which takes metadata built by meta, and then calls listAll, so the
 * provider sees those packages. The checks cover which entries can be previewed and what is filled
 * in for an installed one.
 */
package com.miui.superwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.thememanager.settings.superwallpaper.activity.data.SuperWallpaperPreviewSummaryData;
import com.android.thememanager.settings.superwallpaper.activity.data.SuperWallpaperSummaryData;
import com.miui.miwallpaper.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The theme app lists the super wallpapers and learns which ones are installed. */
@RunWith(RobolectricTestRunner.class)
public class SuperWallpaperResourceProviderTest {
    private static final Uri URI = Uri.parse("content://com.miui.superwallpaper.resource");
    /**
     * Both returned arrays are expected in this order, and the tests index them by position: mars
     * 0, earth 1, saturn 2, geometry 4, moon 5.
     */
    private static final String[] IDS = {"mars", "earth", "saturn", "snowmountain", "geometry", "moon"};

    @BeforeClass
    public static void device() throws Exception {
        // Runs once, before any test of the class.
        AppHost.device();
    }

    /** Installs a package with a super-wallpaper service, as the wallpaper's own app would be. */
    private static void install(String packageName, Bundle metaData) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".SuperWallpaperService";
        service.metaData = metaData;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The service gets the package's ApplicationInfo, so the service entry points back to the
        // installed package.
        service.applicationInfo = info.applicationInfo;
        // The package, its service and a filter for Constants.ACTION are all registered, so a
        // query for services handling that action finds this service with its metadata.
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        shadowOf(AppHost.app().getPackageManager()).addOrUpdateService(service);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForService(
                new ComponentName(packageName, service.name), new IntentFilter(Constants.ACTION));
    }

    /**
     * The tests expect desk_position_count 2 to give two land positions and two light banners, and
     * a count of 1 to give no land positions.
     */
    private static Bundle meta(String id, int deskPositionCount) {
        Bundle metaData = new Bundle();
        metaData.putString("id", id);
        metaData.putInt("desk_position_count", deskPositionCount);
        metaData.putFloat("clock_position_x", 0.5f);
        return metaData;
    }

    private static Bundle listAll() {
        // Registers a fresh provider on every call, after the test's installs.
        Robolectric.setupContentProvider(SuperWallpaperResourceProvider.class, URI.getAuthority());
        // These method and argument strings ask for every wallpaper; the answer holds summaries
        // under result_super_wallpaper_data and previews under
        // result_super_wallpaper_preview_data.
        return AppHost.app().getContentResolver().call(URI, "METHOD_GET_SUPER_WALLPAPER_RESOURCE",
                "ARG_GET_SUPER_WALLPAPER_ALL_RESOURCE", null);
    }

    @Test
    public void listsEveryWallpaperAndMarksTheInstalledOnePreviewable() {
        install("com.miui.miwallpaper.moon", meta("moon", 2));
        Bundle result = listAll();
        Parcelable[] summaries = result.getParcelableArray("result_super_wallpaper_data");
        Parcelable[] previews = result.getParcelableArray("result_super_wallpaper_preview_data");
        // All six are listed even though only one is installed.
        assertEquals(IDS.length, summaries.length);
        assertEquals(IDS.length, previews.length);
        for (int i = 0; i < IDS.length; i++) {
            SuperWallpaperSummaryData summary = (SuperWallpaperSummaryData) summaries[i];
            SuperWallpaperPreviewSummaryData preview = (SuperWallpaperPreviewSummaryData) previews[i];
            assertEquals(IDS[i], summary.id);
            assertEquals(IDS[i], preview.id);
            // Every entry carries a preview icon, installed or not.
            assertNotNull(preview.preview);
            // Only moon, whose package and id both match, can be previewed.
            assertEquals("moon".equals(IDS[i]), summary.isCanPreview);
            assertEquals("moon".equals(IDS[i]), preview.isCanPreview);
        }
        SuperWallpaperSummaryData moon = (SuperWallpaperSummaryData) summaries[5];
        assertEquals("com.miui.miwallpaper.moon", moon.packageName);
        // A delta of 0 demands exactly the 0.5 that meta stored.
        assertEquals(0.5f, moon.aodClockPositionX, 0f);
        assertEquals(2, moon.landData.landPositionData.length);
        assertEquals(2, moon.landData.landLightBanners.length);
    }

    @Test
    public void previewableOnlyWhereTheListedPackageHasTheId() {
        // The mars package carries the id earth, and saturn sits under a package outside
        // com.miui.miwallpaper, so neither mars, earth nor saturn can be previewed.
        install("com.miui.miwallpaper.mars", meta("earth", 2));
        install("com.example.saturn", meta("saturn", 2));
        install("com.miui.miwallpaper.geometry", meta("geometry", 1));
        Parcelable[] summaries = listAll().getParcelableArray("result_super_wallpaper_data");
        assertFalse(((SuperWallpaperSummaryData) summaries[0]).isCanPreview);
        assertFalse(((SuperWallpaperSummaryData) summaries[1]).isCanPreview);
        assertFalse(((SuperWallpaperSummaryData) summaries[2]).isCanPreview);
        SuperWallpaperSummaryData geometry = (SuperWallpaperSummaryData) summaries[4];
        assertTrue(geometry.isCanPreview);
        // With a desk position count of 1, geometry gets a lock-screen small preview but a null
        // land position array.
        assertNotNull(geometry.landData.lockscreenSmallPreview);
        assertNull(geometry.landData.landPositionData);
    }
}
