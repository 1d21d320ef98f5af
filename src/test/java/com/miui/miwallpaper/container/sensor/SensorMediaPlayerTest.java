package com.miui.miwallpaper.container.sensor;

import android.os.Looper;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.wallpaperservice.ImageWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor player follows the hinge angle with a spring: the first reading only seeds it, a
 * jitter of 2 degrees or less is ignored, and a move springs to the new angle, clamped to
 * 60..175, and settles there.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorMediaPlayerTest {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void springFollowsTheAngleAndSettlesOnTheTarget() throws Exception {
        FastSensorMediaPlayer player = new FastSensorMediaPlayer(AppHost.app(), 1, 0, 1);
        player.setPlayParams("/none.mp4", 120, 5, 1);
        player.setSurfaceHolder(AppHost.showEngine(
                Robolectric.buildService(ImageWallpaper.class).create().get(), 1).getSurfaceHolder());
        player.onVisibilityChanged(true);

        player.onSensorAngelChange(90);
        player.onSensorAngelChange(91.5f);
        assertFalse(player.mSpringAnimator.isRunning());
        assertEquals(90f, player.mAnimStartAngle, 0f);

        player.onSensorAngelChange(200);
        assertTrue(player.mSpringAnimator.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.mSpringAnimator.isRunning());
        assertEquals(175f, player.mAnimStartAngle, 0f);
    }
}
