/*
 * Drives the home wallpaper service across video types and reads each engine field after every
 * change. A plain video gets the video engine, whose MediaPlayer pauses when the engine is hidden.
 * Adding an effect to the same wallpaper through changeMiuiWallpaperInfo swaps in the video-depth
 * engine, which ends the MediaPlayer and sets up the depth manager's FastPlayer. Applying a
 * linkage video swaps again and drops that FastPlayer. The apply helper is also used by the
 * keyguard and sensor tests, so its file naming and settling affect those tests too.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.MediaHost;
import com.miui.miwallpaper.container.videodepth.VideoDepthManager;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopLinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With video wallpapers: the home service plays the video the type calls for, pauses it when
 * hidden, switches engine with the type or the video-depth effect, and releases the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Extractor.class)
public class VideoWallpaperTest {
    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void homeVideoPlaysPausesSwitchesAndIsReleased() throws Exception {
        // Which 1 stores the video for home, which the ImageWallpaper service shows.
        apply(1, "video", new Bundle());
        WallpaperService.Engine engine =
                AppHost.showEngine(Robolectric.buildService(ImageWallpaper.class).create().get(), 1);
        Object video = AppHost.field(engine, "mEngineService");
        assertTrue(video instanceof DesktopVideoEngineImpl);
        MediaPlayer player = (MediaPlayer) AppHost.field(AppHost.field(video, "mPlayer"), "mPlayer");
        assertEquals(State.STARTED, shadowOf(player).getState());

        // Visibility changes go through the engine's system-side interface, as the platform sends
        // them.
        IWallpaperEngine system = (IWallpaperEngine) AppHost.field(engine, "mIWallpaperEngine");
        system.setVisibility(false);
        AppHost.idle();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // The engine is made visible again before the effect change, so what follows is not
        // affected by the hidden state.
        system.setVisibility(true);
        AppHost.idle();

        // effect type 10 on the same type forces the video-depth engine
        Bundle depth = new Bundle();
        depth.putInt("effect_id", 100000);
        // Only the wallpaper info changes here; the type and the video file stay as they are.
        AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER).changeMiuiWallpaperInfo(1, depth);
        AppHost.settle(500);
        assertTrue(AppHost.field(engine, "mEngineService") instanceof DesktopVideoDepthEngineImpl);
        // The old MediaPlayer is ended, not just paused, once the depth engine takes over.
        assertEquals(State.END, shadowOf(player).getState());
        FastPlayer depthPlayer = VideoDepthManager.getInstance().getFastPlayer();
        // The depth engine's FastPlayer is owned by the shared VideoDepthManager singleton, not by
        // the engine field.
        assertEquals(3, depthPlayer.getPlayerMode());

        apply(1, "linkage_video", new Bundle());
        assertTrue(AppHost.field(engine, "mEngineService") instanceof DesktopLinkageVideoEngine);
        // Leaving the depth engine also clears the singleton's FastPlayer, so no player stays
        // alive after the swap.
        assertNull(VideoDepthManager.getInstance().getFastPlayer());

        system.destroy();
        AppHost.idle();
        // After destroy the engine field is null.
        assertNull(AppHost.field(engine, "mEngineService"));
    }

    /** Applies a real 1 s video with its preview image as another app does. */
    static void apply(int which, String type, Bundle info) throws Exception {
        // The file name joins type and which (for example video1.mp4 or linkage_video2.mp4), so
        // home and lock videos of each type get separate files; the video is 64x128 at 30 fps.
        File video = MediaHost.writeVideo(
                new File(AppHost.app().getCacheDir(), type + which + ".mp4"), 64, 128, 30);
        // The preview image is blue for home and red for any other which, which tells the previews
        // apart.
        AppHost.applyWallpaper(which, type, info, video,
                AppHost.jpeg(108, 240, which == 1 ? Color.BLUE : Color.RED));
        // Waits for the app to finish handling the new wallpaper before the caller reads the
        // engine.
        AppHost.settle(500);
    }
}
