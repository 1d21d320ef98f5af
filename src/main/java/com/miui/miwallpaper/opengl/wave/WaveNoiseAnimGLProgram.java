/*
 * Renders the noise that drives the wave. On surface creation it allocates a single-channel float
 * buffer at half the screen size and uploads fixed noise parameters once. On every draw it updates
 * the resolution uniform to that buffer size. The composite program renders this pass first and
 * passes its buffer texture on to the refraction pass.
 */
package com.miui.miwallpaper.opengl.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class WaveNoiseAnimGLProgram extends GlassAnimGLProgram {
    private WaveNoiseAnimGLWallpaper mWaveNoiseGLWallpaper;
    /**
     * Static, so every instance shares this divisor. The buffer size and the uResolution uniform
     * both divide by it and must stay equal.
     */
    private static int mNoiseFboDownScale = 2;

    /**
     * wave noise effect
     */
    public WaveNoiseAnimGLProgram(Context context) {
        super(context);
    }


    @Override
    protected Bitmap getBitmap(boolean isLockScreen) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap blurBitmap) {
        super.onSurfaceCreated(blurBitmap);
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        // GL_R32F holds one 32-bit float channel per pixel; a 1080 by 2400 screen gives a 540 by
        // 1200 buffer.
        mResultFBO = new FBO(
                mScreenSize.width()/mNoiseFboDownScale,
                mScreenSize.height()/mNoiseFboDownScale,
                GLES30.GL_R32F);

        // These uniforms are set only here and are not refreshed per frame. glUniform writes to
        // the program currently in use. mWaveNoiseGLWallpaper must already hold its locations from
        // getImageGLWallpaper, or this line throws.
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.uLineArtifactFixer,
                0.535f);
        float noiseAngle = -22.92f;
        // -22.92 degrees is about -0.400 radians, so the rotation pair uploaded below is roughly
        // (sin, cos) = (-0.389, 0.921).
        noiseAngle = (float) Math.toRadians(noiseAngle);
        GLES30.glUniform2f(mWaveNoiseGLWallpaper.uWaveRotation,
                (float) Math.sin(noiseAngle), (float) Math.cos(noiseAngle));
        GLES30.glUniform2f(mWaveNoiseGLWallpaper.uWaveNoiseOffset,
                -20.2f, -15.2f);

        GLES30.glUniform1f(mWaveNoiseGLWallpaper.uWaveNoiseZ,
                -0.1f);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.unStartFrequency,
                0.35f);

        GLES30.glUniform1f(mWaveNoiseGLWallpaper.unFlow,
                84.0f);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.unLacunarity,
                0.77f);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.unFlowRate,
                10.5f);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.unGain,
                2.66f);
        GLES30.glUniform1i(mWaveNoiseGLWallpaper.unOctaves,
                3);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.uWaveDistort,
                0.19f);
        GLES30.glUniform1f(mWaveNoiseGLWallpaper.uWaveDistortDens,
                2.4f);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        // Sized from mScreenSize rather than from the width and height arguments, so it matches
        // onSurfaceCreated and the uResolution uniform.
        mResultFBO = new FBO(
                mScreenSize.width()/mNoiseFboDownScale,
                mScreenSize.height()/mNoiseFboDownScale,
                GLES30.GL_R32F);
    }


    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mWaveNoiseGLWallpaper  = new WaveNoiseAnimGLWallpaper(this);
        return mWaveNoiseGLWallpaper;
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean needBlend, int inputTexture, boolean isLockScreen) {
        super.glProgramDrawEffectUniform(needBlend, inputTexture, isLockScreen);
        // Must match the downscaled buffer. The division is in integers, so a width of 1081
        // gives 540, the same as the buffer width.
        GLES30.glUniform2f(mWaveNoiseGLWallpaper.uResolution,
                (float) (mScreenSize.width()/mNoiseFboDownScale),
                (float) (mScreenSize.height()/mNoiseFboDownScale));
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.wave_noise;
    }

}
