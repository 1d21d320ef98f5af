/*
 * Defines three glass reveal styles. Each has its own easing, a duration in milliseconds, and a
 * run() that turns the current uReveal (0 to 1) into shader uniforms on the FastPlayer before
 * calling pauseRenderFrame. All inputs come through static fields shared by every constant. A
 * caller therefore sets fastPlayer, moruGlassParam, uNormaScaleX and uReveal before run().
 * getMoruAnimById picks a style from a shader id.
 */
package com.miui.miwallpaper.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.container.video.FastPlayerImpl;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;

public enum MoruVideoAnimEnum {

    REFRACTION(new DecelerateInterpolator(1.2f), 2700) {
        @Override
        void run() {
            FastPlayer fp = fastPlayer.mFastPlayer;
            // The X scale is 1/(scaleX + 0.05 - 0.05*uReveal); with scaleX 1 it goes from 1/1.05 ≈
            // 0.952 at the start to 1.0 at the end, while the X offset slides from offsetX - 0.6
            // to offsetX.
            fp.setMoruComGlassEffectUniform(1.0f,
                    moruGlassParam.displacement,
                    moruGlassParam.darkness,
                    new float[]{1 / (moruGlassParam.scaleX + 0.05f - (0.05f * uReveal)), 1 / moruGlassParam.scaleY, 0, 0},
                    new float[]{1 / uNormaScaleX, 1.0f, moruGlassParam.thickness, moruGlassParam.distance},
                    new float[]{moruGlassParam.ASP, moruGlassParam.IOR, moruGlassParam.lightness, moruGlassParam.shadowness},
                    new float[]{0.5f, 0.5f},
                    new float[]{moruGlassParam.offsetX + ((uReveal - 1) * 0.6f), 0});
            fastPlayer.mFastPlayer.pauseRenderFrame();
        }
    },
    PRISM(new DecelerateInterpolator(1.5f), 2000) {
        @Override
        void run() {
            FastPlayer fp = fastPlayer.mFastPlayer;
            // Uses the same narrowing X scale as REFRACTION, but the offset stays fixed. The
            // second vector's X moves from 1/(uNormaScaleX - 0.03) at the start to 1/uNormaScaleX
            // at the end.
            fp.setMoruPrismGlassEffectUniform(1.0f,
                    moruGlassParam.displacement,
                    moruGlassParam.darkness,
                    new float[]{1 / (moruGlassParam.scaleX + 0.05f - (0.05f * uReveal)), 1 / moruGlassParam.scaleY, 0, 0},
                    new float[]{1 / (uNormaScaleX - 0.03f + (0.03f * uReveal)), 1.0f, moruGlassParam.thickness, moruGlassParam.distance},
                    new float[]{moruGlassParam.ASP, moruGlassParam.IOR, moruGlassParam.lightness, moruGlassParam.shadowness},
                    new float[]{0.5f, 0.5f},
                    new float[]{moruGlassParam.offsetX, 0});
            fastPlayer.mFastPlayer.pauseRenderFrame();
        }
    },
    /**
     * Sends the same uniforms with the same 2700 ms as REFRACTION; only the easing factor differs,
     * 1.0 instead of 1.2.
     */
    THIN_LINE(new DecelerateInterpolator(1.0f), 2700) {
        @Override
        void run() {
            FastPlayer fp = fastPlayer.mFastPlayer;
            fp.setMoruComGlassEffectUniform(1.0f,
                    moruGlassParam.displacement,
                    moruGlassParam.darkness,
                    new float[]{1 / (moruGlassParam.scaleX + 0.05f - (0.05f * uReveal)), 1 / moruGlassParam.scaleY, 0, 0},
                    new float[]{1 / uNormaScaleX, 1.0f, moruGlassParam.thickness, moruGlassParam.distance},
                    new float[]{moruGlassParam.ASP, moruGlassParam.IOR, moruGlassParam.lightness, moruGlassParam.shadowness},
                    new float[]{0.5f, 0.5f},
                    new float[]{moruGlassParam.offsetX + ((uReveal - 1) * 0.6f), 0});
            fastPlayer.mFastPlayer.pauseRenderFrame();
        }
    };

    public static FastPlayerImpl fastPlayer;
    public static int shaderId;
    public static float uNormaScaleX;
    public static MoruGlassParam moruGlassParam;
    /**
     * Written by the animator on each update just before run(), and read by whichever constant
     * runs.
     */
    public static float uReveal;
    public final Interpolator interpolator;
    public final long animDuration;

    MoruVideoAnimEnum(Interpolator interpolator, long animDuration) {
        this.interpolator = interpolator;
        this.animDuration = animDuration;
    }

    abstract void run();

    public static MoruVideoAnimEnum getMoruAnimById(int id) {
        // Ids 0, 1 and 4 give REFRACTION and 3 gives THIN_LINE; any other id, including 2 and
        // negatives, gives PRISM, so the result is never null.
        switch (id) {
            case 0:
            case 1:
                return REFRACTION;
            case 3:
                return THIN_LINE;
            case 4:
                return REFRACTION;
            default:
                return PRISM;
        }
    }
}
