/*
 * Chains a blur program and the 2D noise program into a single two-pass effect. Every lifecycle
 * call (surface creation, setup, program use, resize, matrix reset) is forwarded to both children,
 * and no base-class work is done here. At draw time the blur pass renders the input texture first,
 * and its FBO texture becomes the input of the noise pass, whose FBO is what getFBOTexture exposes
 * to callers. The animate methods reach only the noise pass.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimGLProgram;

public class Gradient2D_3DAnimGLProgram extends GlassAnimGLProgram {
    private BlurGlassAnimGLProgram mBlurAnimGLProgram;
    private Gradient2DNoiseBlurAnimGLProgram mGradient2DNoiseAnimGLProgram;

    public Gradient2D_3DAnimGLProgram(Context context) {
        super(context);
        mBlurAnimGLProgram = new BlurGlassAnimGLProgram(context, 0, 0, true);
        mGradient2DNoiseAnimGLProgram = new Gradient2DNoiseBlurAnimGLProgram(context);
    }

    @Override
    protected Bitmap getBitmap(boolean useStaticBlur) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        // Stored so getBitmap returns the same bitmap both children receive; the base
        // onSurfaceCreated is not called.
        mBitmap = bitmap;
        if (mBlurAnimGLProgram != null && mGradient2DNoiseAnimGLProgram != null) {
            mBlurAnimGLProgram.onSurfaceCreated(mBitmap);
            // The blur radius of 76 is applied right after the blur child's surface setup and
            // before the noise child's surface setup runs.
            mBlurAnimGLProgram.setRadius(76f);
            mGradient2DNoiseAnimGLProgram.onSurfaceCreated(mBitmap);
        }
    }

    @Override
    public void setup(Bitmap bitmap, TextureConfig textureConfig) {
        if (mBlurAnimGLProgram != null && mGradient2DNoiseAnimGLProgram != null) {
            mBlurAnimGLProgram.setup(bitmap, textureConfig);
            mGradient2DNoiseAnimGLProgram.setup(bitmap, textureConfig);
        }
    }

    @Override
    public void useGLProgram() {
        if (mBlurAnimGLProgram != null && mGradient2DNoiseAnimGLProgram != null) {
            mBlurAnimGLProgram.useGLProgram();
            mGradient2DNoiseAnimGLProgram.useGLProgram();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        if (mGradient2DNoiseAnimGLProgram == null || mBlurAnimGLProgram == null) {
            return;
        }
        mBlurAnimGLProgram.onSurfaceChanged(width, height);
        mGradient2DNoiseAnimGLProgram.onSurfaceChanged(width, height);
    }

    @Override
    public int getFBOTexture() {
        // Callers get the noise pass output, not the blur output, as this program's result; 0
        // stands for no texture when the noise child is absent.
        if (mGradient2DNoiseAnimGLProgram != null) {
            return mGradient2DNoiseAnimGLProgram.getFBOTexture();
        }
        return 0;
    }

    @Override
    public void commonDraw(boolean triggerPartialBlur, int textureId, boolean useTranslucentMask) {
        if (mBlurAnimGLProgram == null || mGradient2DNoiseAnimGLProgram == null) {
            return;
        }
        // The blur pass always runs with triggerPartialBlur true; the caller's flag reaches only
        // the noise pass, which also always gets the translucent mask. Order matters: the noise
        // pass samples mBlurAnimGLProgram.getFBOTexture(), so it must follow this frame's blur
        // draw.
        mBlurAnimGLProgram.commonDraw(true, textureId, useTranslucentMask);
        mGradient2DNoiseAnimGLProgram.commonDraw(triggerPartialBlur, mBlurAnimGLProgram.getFBOTexture(),true);
    }

    @Override
    public void setIdentityMVPMatrix() {
        if (mGradient2DNoiseAnimGLProgram == null || mBlurAnimGLProgram == null) {
            return;
        }
        mGradient2DNoiseAnimGLProgram.setIdentityMVPMatrix();
        mBlurAnimGLProgram.setIdentityMVPMatrix();
    }

    public void animateNoiseProgress(float progress) {
        if (mGradient2DNoiseAnimGLProgram != null) {
            mGradient2DNoiseAnimGLProgram.animateNoiseProgress(progress);
        }
    }

    public void animateNoisePattern(float pattern){
        if (mGradient2DNoiseAnimGLProgram != null) {
            mGradient2DNoiseAnimGLProgram.animateNoisePattern(pattern);
        }
    }

    public void animateNoiseColorSwatch(float colorSwatchFactor) {
        if (mGradient2DNoiseAnimGLProgram != null) {
            mGradient2DNoiseAnimGLProgram.animateNoiseColorSwatch(colorSwatchFactor);
        }
    }
}
