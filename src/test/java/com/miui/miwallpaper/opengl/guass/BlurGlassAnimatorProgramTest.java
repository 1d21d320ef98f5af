/*
 * Drives the home wallpaper through a lock and an unlock over the manager binder, then reaches the
 * renderer's animator by reflection to check its GL program's blur radius and its end callbacks.
 * First an image and an effect id are applied, an ImageWallpaper engine is started, and the
 * keyguard is set locked. The radius must then read 0. The unlock call must move it to 76 and
 * report exactly one onComplete.
 */
package com.miui.miwallpaper.opengl.guass;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.wallpaperservice.ImageWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.listener.TransitionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The blur-glass home wallpaper on unlock: its animator moves the GL program's blur from the
 * locked state (0) to the shown radius (76) and reports the end once.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurGlassAnimatorProgramTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void unlockMovesTheBlurToTheShownRadius() throws Exception {
        // Which 1 is WallpaperManager.FLAG_SYSTEM, the home wallpaper; a one-colour 1080x2400 JPEG
        // is applied with an empty info bundle.
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1080, 2400, Color.rgb(200, 80, 40)),
                new Bundle());
        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        Bundle info = new Bundle();
        // The later cast of animator.mProgram to BlurGlassAnimGLProgram only holds for the program
        // this effect selects.
        info.putInt("effect_id", 30000);
        manager.changeMiuiWallpaperInfo(1, info);
        AppHost.settle(300);
        // The engine for which 1 is taken from a freshly created service, and its mEngineService
        // field is read because the renderer hangs off it.
        Object engine = AppHost.field(AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1), "mEngineService");
        AppHost.settle(300);
        manager.showWallpaperScreenOnAnim(false);
        manager.updateKeyguardWallpaperStateAnim(true, false, 0, null);
        manager.showWallpaperScreenOnAnim(true);
        AppHost.settle(300);

        AnimatorProgram animator =
                (AnimatorProgram) AppHost.field(AppHost.field(engine, "mRenderer"), "mAnimator");
        BlurGlassAnimGLProgram program = (BlurGlassAnimGLProgram) animator.mProgram;
        // Locked state: exactly 0, with no tolerance.
        assertEquals(0f, program.getBlurRadius(), 0f);

        // A thread-safe list, so the end tags stay consistent whichever thread onComplete runs on.
        List<Object> ends = new CopyOnWriteArrayList<>();
        animator.addTransitionListener(new TransitionListener() {
            @Override
            public void onComplete(Object toTag) {
                ends.add(toTag);
            }
        });
        // The reversed flags (false, true) are the unlock; 1000 ms of settling gives the animation
        // time to finish before the checks.
        manager.updateKeyguardWallpaperStateAnim(false, true, 0, null);
        AppHost.settle(1000);

        // The radius lands exactly on 76, one completion is reported, and the running flag is
        // cleared.
        assertEquals(76f, program.getBlurRadius(), 0f);
        assertEquals(1, ends.size());
        assertFalse(animator.getIsFolmeAnimIsRuning());
    }
}
