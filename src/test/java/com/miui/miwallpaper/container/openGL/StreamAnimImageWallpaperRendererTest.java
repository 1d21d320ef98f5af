/*
 * Drives the home image service through the wallpaper-manager binder, with JPEGs applied to slots
 * 1 and 2 and the engine shown for slot 1. Slot 2 gets effect 10000 and slot 1 gets effect 30000,
 * then the screen goes off, the keyguard locks and the screen comes on. The renderer's mix
 * program, reached by walking private fields, must hold a mix factor of 0 while locked. After
 * unlock it must reach 1, and some program that drew must have a second attached shader declaring
 * uMixFactor.
 */
package com.miui.miwallpaper.container.openGL;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.opengl.EffectProgramsTest.RecordingGLES20;
import com.miui.miwallpaper.wallpaperservice.ImageWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lock and home images that come to carry a shader effect each while the home wallpaper shows:
 * the home service turns to drawing them as one streaming surface, and unlocking crossfades from
 * the lock image to the home image through the mix program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class StreamAnimImageWallpaperRendererTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void unlockCrossfadesLockToHomeThroughTheMixProgram() throws Exception {
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1080, 2400, Color.BLUE), new Bundle());
        AppHost.applyWallpaper(2, "image", AppHost.jpeg(1080, 2400, Color.YELLOW), new Bundle());
        WallpaperService.Engine home = AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1);
        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        Bundle info = new Bundle();
        info.putInt("effect_id", 10000);
        manager.changeMiuiWallpaperInfo(2, info);
        info.putInt("effect_id", 30000);
        manager.changeMiuiWallpaperInfo(1, info);
        AppHost.settle(1000);
        Object engine = AppHost.field(home, "mEngineService");
        // Screen off, lock, then screen on, so the crossfade starts from the locked state with the
        // lock image showing.
        manager.showWallpaperScreenOnAnim(false);
        manager.updateKeyguardWallpaperStateAnim(true, false, 0, null);
        manager.showWallpaperScreenOnAnim(true);
        AppHost.settle(500);

        // Each string names a private field on the object before it, so renaming any of them in
        // the renderer breaks this path.
        Object link = AppHost.field(AppHost.field(engine, "mRenderer"), "linkAnimGLProgram");
        Object mix = AppHost.field(AppHost.field(AppHost.field(AppHost.field(
                link, "mBaseLinkAnimGLProgram"), "mixTextureProgram"), "mixTextureProgram"),
                "mMixScaleGLPorgram");
        // A delta of 0f makes this an exact float comparison, so any value other than 0 fails.
        assertEquals(0f, (float) AppHost.field(mix, "mMixFactor"), 0f);

        // Cleared here so that only draws made after the unlock call are counted.
        RecordingGLES20.DRAWN.clear();
        manager.updateKeyguardWallpaperStateAnim(false, true, 0, null);
        AppHost.settle(1500);

        assertEquals(1f, (float) AppHost.field(mix, "mMixFactor"), 0f);
        // Each id in DRAWN is a program key in PROGRAMS, and get(1) is the second shader source
        // attached to that program.
        assertTrue(RecordingGLES20.DRAWN.stream().anyMatch(program -> RecordingGLES20.PROGRAMS
                .get(program).get(1).contains("uniform float uMixFactor;")));
    }
}
