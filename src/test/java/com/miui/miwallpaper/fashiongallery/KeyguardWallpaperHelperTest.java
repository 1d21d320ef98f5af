/*
 * Provides shared helpers and one test for the default build. Each authority gets a call recorder
 * from AppHost, and the keyguard service is reached through the stub interface of its binder.
 * calls() gathers every recorded call whose first word is the method name. The test walks lock,
 * screen-off, screen-on and unlock with the gallery authority and then the magazine authority,
 * counting the calls each provider receives. CALLS is static and is only appended to, so counts
 * add up over every keyguard() call made in the same JVM.
 */
package com.miui.miwallpaper.fashiongallery;

import android.content.Intent;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.keyguard.IMiuiKeyguardWallpaperService;
import com.miui.miwallpaper.keyguard.MiuiKeyguardWallpaperRemoteService;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyguardWallpaperHelperTest {

    /** Calls that the lock-wallpaper apps' providers received: method, then the extras. */
    private static final List<List<String>> CALLS = new ArrayList<>();

    /** Puts the providers at their authorities and binds the keyguard service as SystemUI does. */
    static IMiuiKeyguardWallpaperService keyguard(String... authorities) {
        for (String authority : authorities) {
            // The list is kept by reference, so provider calls that arrive later still show up in
            // it.
            CALLS.add(AppHost.providerCalls(authority));
        }
        // The service is created directly, so its binder comes from calling onBind with an empty
        // Intent.
        return IMiuiKeyguardWallpaperService.Stub.asInterface(
                Robolectric.buildService(MiuiKeyguardWallpaperRemoteService.class).create().get()
                        .onBind(new Intent()));
    }

    static void setAuthority(String authority) {
        Settings.System.putString(AppHost.app().getContentResolver(),
                "lock_wallpaper_provider_authority", authority);
        // Idling lets anything observing the setting run before the next keyguard call.
        AppHost.idle();
    }

    static List<String> calls(String method) throws InterruptedException {
        // Provider calls may arrive asynchronously, so the helper waits before it reads the
        // recorders.
        AppHost.settle(200);
        List<String> calls = new ArrayList<>();
        for (List<String> provider : CALLS) {
            for (String call : provider) {
                // A recorded call is the method name, a space, then the extras, so only the first
                // word is compared and a longer method name with the same prefix does not match.
                if (call.split(" ")[0].equals(method)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    /**
     * On this build, screen-off asks the gallery's provider for the next lock wallpaper once
     * per unlock, sending the stored one; unlock asks the magazine to update when it is due.
     */
    @Test
    public void screenOffAndUnlockAskTheLockWallpaperProvider() throws Exception {
        String baby = WallpaperAuthorityUtil.APPLY_GALLERY_CLOUD_BABY_WALLPAPER_AUTHORITY;
        String magazine = WallpaperAuthorityUtil.PROVIDER_URI_LOCK_MAGAZINE_DEFAULT;
        IMiuiKeyguardWallpaperService keyguard = keyguard(baby, magazine);
        KeyguardWallpaperUtils.updateCurrentWallpaperInfo(AppHost.app(), "{\"id\":\"w1\",\"n\":1}");
        setAuthority(baby);

        keyguard.updateKeyguardWallpaperState(true);
        keyguard.showWallpaperScreenOnAnim(false);
        List<String> next = calls("getNextLockWallpaperUri");
        // Locking and then turning the screen off yields one request, carrying the wallpaper info
        // stored earlier and the screenOff status.
        assertEquals(1, next.size());
        assertTrue(next.get(0), next.get(0).contains("\"currentWallpaperInfo\":{\"id\":\"w1\",\"n\":1}"));
        assertTrue(next.get(0), next.get(0).contains("screen_status=screenOff"));
        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.showWallpaperScreenOnAnim(false);
        // A second screen-off with no unlock in between adds no request.
        assertEquals(1, calls("getNextLockWallpaperUri").size());
        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.updateKeyguardWallpaperState(false);
        keyguard.updateKeyguardWallpaperState(true);
        keyguard.showWallpaperScreenOnAnim(false);
        // An unlock, a lock and a screen-off make the second request.
        assertEquals(2, calls("getNextLockWallpaperUri").size());

        setAuthority(magazine);
        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.updateKeyguardWallpaperState(false);
        // With the magazine authority, an unlock after screen-on asks it to update once.
        assertEquals(1, calls("updateLockWallpaper").size());
        // the next unlock within the update interval asks nothing
        keyguard.updateKeyguardWallpaperState(true);
        keyguard.showWallpaperScreenOnAnim(false);
        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.updateKeyguardWallpaperState(false);
        assertEquals(1, calls("updateLockWallpaper").size());
    }
}
