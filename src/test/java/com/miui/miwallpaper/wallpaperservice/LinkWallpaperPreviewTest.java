/*
 * Shows the linkage preview on a real 30 fps test video whose path and params the engine reads
 * from secure settings. Each command is sent through onCommand, and the test reads back the frame
 * the preview's animator last moved the player to. Frame 0 is the AOD position, the params set
 * lock at frame 10, and the home command ends at frame 30. When the params JSON is cut short it
 * does not parse, the frame reads -1 and no command changes it.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.MediaHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The linkage preview plays the video named in the settings and moves it between the frames
 * of AOD, lock and home as the host sends the wake, unlock and sleep commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Extractor.class)
public class LinkWallpaperPreviewTest {
    /**
     * lockFrame sets the lock position to frame 10; each of the three transitions gets its own
     * spring with damping 0.9 and response 0.3.
     */
    private static final String PARAM = "{\"lockFrame\":10,"
            + "\"aodToLockAnim\":{\"damping\":0.9,\"response\":0.3},"
            + "\"lockToHomeAnim\":{\"damping\":0.9,\"response\":0.3},"
            + "\"homeToAodAnim\":{\"damping\":0.9,\"response\":0.3}}";

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void commandsMoveThePreviewBetweenItsStates() throws Exception {
        WallpaperService.Engine engine = showPreview(PARAM);
        // The preview starts at frame 0, the AOD position, before any command.
        assertEquals(0, frame(engine));
        assertEquals(10, command(engine, "action_lock"));
        // The forced home command moves past the lock frame to frame 30.
        assertEquals(30, command(engine, "action_force_desk"));
        assertEquals(0, command(engine, "action_aod"));
    }

    /** Params that do not parse leave the preview without animations: no command moves it. */
    @Test
    public void badParamsLeaveThePreviewWhereItIs() throws Exception {
        // The JSON is cut off after a key, so it cannot be parsed.
        WallpaperService.Engine engine = showPreview("{\"lockFrame\":");
        // -1 is read straight from the animator's currentFrame field and shows the player was
        // never moved.
        assertEquals(-1, frame(engine));
        assertEquals(-1, command(engine, "action_lock"));
        assertEquals(-1, command(engine, "action_desk"));
    }

    /**
     * The video and both settings are written before the service is built, so the engine finds
     * them when it is shown.
     */
    private static WallpaperService.Engine showPreview(String param) throws Exception {
        File video = MediaHost.writeVideo(
                new File(AppHost.app().getCacheDir(), "preview.mp4"), 64, 128, 30);
        MediaHost.register(video);
        Settings.Secure.putString(AppHost.app().getContentResolver(), "link_preview_video_path",
                video.getPath());
        Settings.Secure.putString(AppHost.app().getContentResolver(),
                "linkage_video_preview_param", param);
        WallpaperService.Engine engine = AppHost.showEngine(
                Robolectric.buildService(LinkWallpaperPreview.class).create().get(), 1);
        AppHost.settle(300);
        return engine;
    }

    private static int command(WallpaperService.Engine engine, String action) throws Exception {
        engine.onCommand(action, 0, 0, 0, null, false);
        // Waits long enough for the spring animation to reach its end frame before the frame is
        // read.
        AppHost.settle(1500);
        return frame(engine);
    }

    /** The frame the preview's player was last sent to. */
    private static int frame(WallpaperService.Engine engine) throws Exception {
        // The frame is read from two nested private fields: the engine's linkage engine, then its
        // animator.
        Object animator = AppHost.field(AppHost.field(engine, "mLinkAodVideoEngine"),
                "mLinkageAnimator");
        return (int) AppHost.field(animator, "currentFrame");
    }
}
