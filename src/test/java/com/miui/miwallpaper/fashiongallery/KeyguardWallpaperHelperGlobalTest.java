/*
 * Binds the keyguard service with the mod_device property overridden to a global value, then
 * checks who is asked on screen-on. With the magazine authority, screen-on asks for the next lock
 * wallpaper only after the magazine package is installed with its screen-on meta-data flag set to
 * true. With the theme carousel authority, the screen-on change_wallpaper call carries
 * screen_on=true. The provider recorders and the binding come from the helpers in
 * KeyguardWallpaperHelperTest.
 */
package com.miui.miwallpaper.fashiongallery;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.keyguard.IMiuiKeyguardWallpaperService;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

import static com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelperTest.calls;
import static com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelperTest.keyguard;
import static com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelperTest.setAuthority;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The international build, where screen-on refreshes too (its own JVM: the build is static). */
@RunWith(RobolectricTestRunner.class)
public class KeyguardWallpaperHelperGlobalTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
        // The property is overridden once per class, before the test creates the keyguard service.
        ShadowSystemProperties.override("ro.product.mod_device", "device_global");
    }

    /** An app with its meta-data flag, as the package manager reports it. */
    private static void install(String packageName, String flag, boolean value) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // The flag is stored as a boolean in the application meta-data, which is where the package
        // manager returns it.
        info.applicationInfo.metaData.putBoolean(flag, value);
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void screenOnAsksTheMagazineOrTheThemeCarousel() throws Exception {
        String magazine = WallpaperAuthorityUtil.PROVIDER_URI_LOCK_MAGAZINE_DEFAULT;
        String carousel = WallpaperAuthorityUtil.APPLY_THEME_AUTO_CHANGE_WALLPAPER_AUTHORITY;
        // A recorder is registered for both authorities before the service is bound, so calls to
        // either one are counted.
        IMiuiKeyguardWallpaperService keyguard = keyguard(magazine, carousel);
        setAuthority(magazine);

        // a magazine that does not declare screen-on support is asked at screen-off only
        install("com.miui.android.fashiongallery", "com_miui_android_fashiongallery_support_screenOn", false);
        keyguard.showWallpaperScreenOnAnim(true);
        // calls() waits 200 ms before counting, so 0 means no call arrived within that wait.
        assertEquals(0, calls("getNextLockWallpaperUri").size());
        keyguard.showWallpaperScreenOnAnim(false);
        install("com.miui.android.fashiongallery", "com_miui_android_fashiongallery_support_screenOn", true);
        keyguard.showWallpaperScreenOnAnim(true);
        List<String> next = calls("getNextLockWallpaperUri");
        // The count is cumulative: screen-on with the flag false adds nothing, screen-off adds one
        // (screenOff), and screen-on with the flag true adds the second (screenOn).
        assertEquals(2, next.size());
        assertTrue(next.get(0), next.get(0).contains("screen_status=screenOff"));
        assertTrue(next.get(1), next.get(1).contains("screen_status=screenOn"));

        setAuthority(carousel);
        install("com.android.thememanager", "com_android_thememanager_support_screen_on", true);
        keyguard.showWallpaperScreenOnAnim(false);
        keyguard.showWallpaperScreenOnAnim(true);
        List<String> change = calls("change_wallpaper");
        assertEquals(2, change.size());
        assertTrue(change.get(1), change.get(1).contains("screen_on=true"));
        // Still 2, so once the authority points at the carousel, neither screen-off nor screen-on
        // asks the magazine again.
        assertEquals(2, calls("getNextLockWallpaperUri").size());
    }
}
