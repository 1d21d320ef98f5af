package com.miui.miwallpaper.wallpaperservice;

import android.content.res.Configuration;
import android.os.Bundle;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;
import android.view.IDisplayFoldListener;

import com.google.gson.Gson;
import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.MediaHost;
import com.miui.miwallpaper.container.sensor.module.PresetVideoInfo;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopSensorEngineImpl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With a sensor wallpaper on a fold device: the home service decodes the video to the frame of
 * the current screen, plays on at the video's frame rate when unfolded, and releases the decoder
 * with the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Extractor.class)
public class SensorWallpaperTest {
    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
        ShadowSystemProperties.override("ro.product.fold_type", "fold");
    }

    /**
     * The fold device's preset sensor wallpaper config, which its system image holds under
     * /system/media (no place for a host to write): 30 frames, 10 for the small screen.
     */
    @Before
    public void preset() throws Exception {
        Field preset = PresetVideoUtils.class.getDeclaredField("sPresetVideoInfo");
        preset.setAccessible(true);
        preset.set(null, new Gson().fromJson("{\"videoFrameCount\":30,"
                + "\"smallScreenFrameCount\":10,\"frameRate\":30}", PresetVideoInfo.class));
    }

    @Test
    public void homeSensorShowsTheScreensFrameAndReleasesTheDecoder() throws Exception {
        VideoWallpaperTest.apply(1, "sensor", new Bundle());
        WallpaperService service = Robolectric.buildService(ImageWallpaper.class).create().get();
        WallpaperService.Engine engine = AppHost.showEngine(service, 1);
        Object sensor = AppHost.field(engine, "mEngineService");
        assertTrue(sensor instanceof DesktopSensorEngineImpl);
        AppHost.settle(300);
        Object player = AppHost.field(sensor, "mSensorMediaPlayer");
        assertEquals("RUNNING", AppHost.field(player, "mState").toString());
        // the small screen's frame, 10 of 30 at 30 fps
        assertEquals(333333L, AppHost.field(player, "mTargetFrameTime"));
        assertEquals(true, AppHost.field(player, "mInTargetFrame"));

        // unfolded, the large screen plays the 19 frames after frame 10 at 30 fps, in 0.6 s
        long start = System.nanoTime();
        ((IDisplayFoldListener) AppHost.field(WallpaperServiceController.getInstance()
                .getFoldManager(), "mDisplayFoldListener")).onDisplayFoldChanged(0, false);
        Configuration large = new Configuration(AppHost.app().getResources().getConfiguration());
        large.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
        large.screenWidthDp = 720;
        service.onConfigurationChanged(large);
        while (playedFrames() < 19 && System.nanoTime() - start < 3_000_000_000L) {
            AppHost.settle(50);
        }
        long took = (System.nanoTime() - start) / 1_000_000;
        assertEquals(19, playedFrames());
        assertTrue(took + " ms", took >= 600);

        ((IWallpaperEngine) AppHost.field(engine, "mIWallpaperEngine")).destroy();
        AppHost.settle(300);
        assertEquals("UNINITIALIZED", AppHost.field(player, "mState").toString());
    }

    private static long playedFrames() {
        return ShadowLog.getLogsForTag("DesktopSensorEngineImplCMP-1").stream().filter(e ->
                e.msg.startsWith("onOutputBufferAvailable") && e.msg.endsWith("mPlayWithAngel = false")).count();
    }
}
