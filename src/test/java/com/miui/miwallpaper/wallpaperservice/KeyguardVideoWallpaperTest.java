/*
 * Drives the lock wallpaper service through the state changes a lock screen host sends, reading
 * the MediaPlayer state from the Robolectric shadow after each step. Playback needs both
 * conditions: the keyguard reported as locked and the engine visible. Dropping either one pauses
 * the player. Changing the lock type to linkage video swaps in another engine, clears the dynamic
 * lock screen flag and ends the old player. Destroying the engine clears its engine field.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.MediaHost;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardLinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardVideoEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With video wallpapers: the lock service marks the dynamic lock screen, plays the video only
 * while the keyguard is locked and the wallpaper shown, switches engine with the type and
 * releases the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Extractor.class)
public class KeyguardVideoWallpaperTest {
    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void lockVideoPlaysWhileLockedAndShown() throws Exception {
        // Which 2 stores the video for the lock screen; the helper writes a real video file so the
        // player has media to prepare.
        VideoWallpaperTest.apply(2, "video", new Bundle());
        // Carries both the write permission and the read permission the lock screen host would
        // hold.
        IMiuiWallpaperManagerService systemUi = AppHost.wallpaperManager(
                Manifest.permission.SET_WALLPAPER, "hyper.permission.READ_WALLPAPER");
        // Reports the keyguard as locked before the engine is shown, so the player starts as soon
        // as it is created.
        systemUi.updateKeyguardWallpaperState(true);
        WallpaperService.Engine engine = AppHost.showEngine(
                Robolectric.buildService(MiuiKeyguardPictorialWallpaper.class).create().get(), 2);
        Object video = AppHost.field(engine, "mEngineService");
        assertTrue(video instanceof KeyguardVideoEngineImpl);
        assertEquals(1, Settings.Secure.getInt(AppHost.app().getContentResolver(),
                "is_dynamic_lockscreen_shown"));
        // The MediaPlayer sits inside the engine's own player wrapper, so it is reached through
        // two fields.
        MediaPlayer player = (MediaPlayer) AppHost.field(AppHost.field(video, "mPlayer"), "mPlayer");
        assertEquals(State.STARTED, shadowOf(player).getState());

        // Visibility goes through the engine's system-side interface, the same path the platform
        // uses, and not through a direct call on the engine.
        IWallpaperEngine system = (IWallpaperEngine) AppHost.field(engine, "mIWallpaperEngine");
        system.setVisibility(false);
        AppHost.idle();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        system.setVisibility(true);
        AppHost.idle();
        assertEquals(State.STARTED, shadowOf(player).getState());
        // The engine is still visible here, so the pause comes from the unlock alone.
        systemUi.updateKeyguardWallpaperState(false);
        AppHost.settle(300);
        assertEquals(State.PAUSED, shadowOf(player).getState());

        VideoWallpaperTest.apply(2, "linkage_video", new Bundle());
        assertTrue(AppHost.field(engine, "mEngineService") instanceof KeyguardLinkageVideoEngine);
        assertEquals(0, Settings.Secure.getInt(AppHost.app().getContentResolver(),
                "is_dynamic_lockscreen_shown"));
        // END shows the old MediaPlayer was released when the engine was swapped.
        assertEquals(State.END, shadowOf(player).getState());

        system.destroy();
        AppHost.idle();
        // After destroy the engine field is null, so the engine no longer holds the released
        // player.
        assertNull(AppHost.field(engine, "mEngineService"));
    }
}
