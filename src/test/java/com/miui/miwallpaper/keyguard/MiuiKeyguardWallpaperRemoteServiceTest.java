/*
 * Registers a receiver that counts "event_started_going_to_sleep" broadcasts, sets the shadowed
 * keyguard to locked and the power state to non-interactive, and only then creates and binds the
 * keyguard service. After idling, the controller singleton must report locked with the screen off,
 * and exactly one sleep broadcast must have been sent. Screen-on followed by unlock must flip both
 * states. Lock followed by screen-off must restore them and send the second broadcast.
 */
package com.miui.miwallpaper.keyguard;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.manager.WallpaperServiceController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiuiKeyguardWallpaperRemoteServiceTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    /** The keyguard binds the service, which takes the device state, then drives it. */
    @Test
    public void keyguardBinderDrivesLockAndScreenState() throws Exception {
        Context app = AppHost.app();
        // A one-element array lets the anonymous receiver increment a counter held by an
        // effectively final local.
        int[] goingToSleep = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                goingToSleep[0]++;
            }
        }, new IntentFilter("event_started_going_to_sleep"));
        // These are set before the service is created, so the state it takes on creation is locked
        // and off.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        IMiuiKeyguardWallpaperService keyguard = IMiuiKeyguardWallpaperService.Stub.asInterface(
                Robolectric.buildService(MiuiKeyguardWallpaperRemoteService.class).create().get()
                        .onBind(new Intent()));
        // Idling runs queued main-looper work, including delivery of the broadcast.
        AppHost.idle();
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        assertTrue(controller.isKeyguardLocked());
        assertFalse(controller.isScreenOn());
        // This broadcast comes from the initial state alone, since no keyguard call has been made
        // yet.
        assertEquals(1, goingToSleep[0]);

        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.updateKeyguardWallpaperState(false);
        AppHost.idle();
        assertTrue(controller.isScreenOn());
        assertFalse(controller.isKeyguardLocked());

        keyguard.updateKeyguardWallpaperState(true);
        keyguard.showWallpaperScreenOnAnim(false);
        AppHost.idle();
        assertTrue(controller.isKeyguardLocked());
        assertFalse(controller.isScreenOn());
        // Screen-on and unlock sent none, so the second broadcast comes from the later screen-off.
        assertEquals(2, goingToSleep[0]);
    }
}
