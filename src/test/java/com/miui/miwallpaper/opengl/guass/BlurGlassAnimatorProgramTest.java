package com.miui.miwallpaper.opengl.guass;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The blur-glass home wallpaper on unlock: its animator moves the blur from the locked state (0)
 * to the shown radius (76) over frames, each update reaching the GL program, and hears the end.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurGlassAnimatorProgramTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void unlockMovesTheBlurToTheShownRadiusOverFrames() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 80, 40));
        File jpeg = File.createTempFile("home", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppHost.applyWallpaper(1, "image", jpeg, new Bundle());
        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        Bundle info = new Bundle();
        info.putInt("effect_id", 30000);
        manager.changeMiuiWallpaperInfo(1, info);
        AppHost.settle(300);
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
        assertEquals(0f, program.getBlurRadius(), 0f);

        List<Float> radii = new CopyOnWriteArrayList<>();
        List<Object> ends = new CopyOnWriteArrayList<>();
        animator.addTransitionListener(new TransitionListener() {
            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                radii.add(UpdateInfo.findByName(updateList, "texBlur").getFloatValue());
            }

            @Override
            public void onComplete(Object toTag) {
                ends.add(toTag);
            }
        });
        manager.updateKeyguardWallpaperStateAnim(false, true, 0, null);
        AppHost.settle(1000);

        assertTrue("frames: " + radii, radii.size() > 5);
        for (int i = 1; i < radii.size(); i++) {
            assertTrue("frames: " + radii, radii.get(i) > radii.get(i - 1));
        }
        assertEquals(76f, radii.get(radii.size() - 1), 0f);
        assertEquals(1, ends.size());
        assertFalse(animator.getIsFolmeAnimIsRuning());
        assertTrue(animator.isShowAnimatorStatus());
    }
}
