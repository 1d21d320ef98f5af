package com.miui.miwallpaper.wallpaperservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.IRemoteAnimationFinishedCallback;
import com.miui.miwallpaper.container.openGL.KeyguardAnimImageWallpaperRenderer;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The lock wallpaper service shows the lock image through the keyguard image engine, which
 * reveals it when the screen turns on and fades it out on unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuiKeyguardPictorialWallpaperTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
        // An OS 1 device: the image wallpapers reveal themselves when the screen turns on.
        ShadowSystemProperties.override("ro.mi.os.version.code", "1");
    }

    @Test
    public void showsLockImageRevealsOnScreenOnAndFadesOnUnlock() throws Exception {
        AppHost.applyWallpaper(2, "image", AppHost.jpeg(1080, 2400, Color.BLUE), new Bundle());
        WallpaperService.Engine engine = AppHost.showEngine(
                Robolectric.buildService(MiuiKeyguardPictorialWallpaper.class).create().get(), 2);
        KeyguardImageEngineImpl keyguard = (KeyguardImageEngineImpl) AppHost.field(engine, "mEngineService");
        KeyguardAnimImageWallpaperRenderer renderer =
                (KeyguardAnimImageWallpaperRenderer) keyguard.getRenderer();
        assertEquals(2400, renderer.mAnimator.mProgram.mBitmap.getHeight());
        assertEquals(0, Settings.Secure.getInt(AppHost.app().getContentResolver(),
                "is_dynamic_lockscreen_shown"));

        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        manager.updateKeyguardWallpaperState(true);
        AppHost.idle();
        assertEquals(1f, keyguard.getAlpha(), 0f);
        // Screen off hides the image (reveal 1); screen on reveals it to the end (reveal 0).
        manager.showWallpaperScreenOnAnim(false);
        AppHost.idle();
        assertEquals(1f, renderer.getRevealValue(), 0f);
        manager.showWallpaperScreenOnAnim(true);
        AppHost.idle();
        assertEquals(0f, renderer.getRevealValue(), 0f);

        // The unlock fades the lock image out and reports the end to the caller.
        boolean[] finished = new boolean[1];
        manager.updateKeyguardWallpaperStateAnim(false, true, 0,
                new IRemoteAnimationFinishedCallback.Stub() {
                    @Override
                    public void onAnimationFinished() {
                        finished[0] = true;
                    }
                });
        AppHost.idle();
        assertTrue(finished[0]);
        assertEquals(0f, keyguard.getAlpha(), 0f);
    }
}
