/*
 * Last pass of the wave effect: it draws its input texture with the wave_final shaders into a
 * full-screen result buffer. Before each draw it resets the viewport to the full screen.
 */
package com.miui.miwallpaper.opengl.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class WaveFinalAnimGLProgram extends GlassAnimGLProgram {
    private WaveFinalAnimGLWallpaper mWaveFinalAnimGLWallpaper;

    public WaveFinalAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isLockScreen) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap blurBitmap) {
        super.onSurfaceCreated(blurBitmap);
        // Any earlier buffer is destroyed before a new one is made, so repeated surface creation
        // or resizing does not pile up GL buffers. This buffer is full size, unlike the half-size
        // noise and refraction buffers.
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        mResultFBO = new FBO(mScreenSize.width(), mScreenSize.height(), false);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        mResultFBO = new FBO(width, height, false);
    }

    @Override
    protected int getVertexShader() {
        return R.raw.wave_final_vs;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.wave_final_fs;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mWaveFinalAnimGLWallpaper = new WaveFinalAnimGLWallpaper(this);
        return mWaveFinalAnimGLWallpaper;
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean needBlend, int inputTexture, boolean isLockScreen) {
        // Does not call the superclass version. It only restores the full-screen viewport, which
        // the refraction pass shrinks to half size just before this pass draws.
        GLES30.glViewport(0, 0, mScreenSize.width(), mScreenSize.height());
    }
}
