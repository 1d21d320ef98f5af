/*
 * Refraction pass of the wave effect: it draws the input texture through the wave_frag shader into
 * a half-size buffer. It samples the noise texture handed in by the composite program on texture
 * unit 1. Fixed lighting and refraction uniforms are uploaded once at surface creation. The
 * viewport, resolution and progress (uInnerProgress) are refreshed on every draw.
 */
package com.miui.miwallpaper.opengl.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class WaveRefractAnimGLProgram extends GlassAnimGLProgram {
    private WaveRefractAnimGLWallpaper mWaveRefrectGLWallpaper;
    /**
     * This divisor is shared by the buffer size, the viewport and uResolution; all three must use
     * the same value.
     */
    private int mFboDownScale = 2;
    /**
     * GL texture id of the noise pass's buffer; it is 0 until setWaveNoiseTexture is first called.
     */
    private int mWaveNoiseTexture;

    public WaveRefractAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isLockScreen) {
        return mBitmap;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.wave_frag;
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mWaveRefrectGLWallpaper  = new WaveRefractAnimGLWallpaper(this);
        return mWaveRefrectGLWallpaper;
    }

    @Override
    public void onSurfaceCreated(Bitmap blurBitmap) {
        super.onSurfaceCreated(blurBitmap);
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        mResultFBO = new FBO(
                mScreenSize.width()/mFboDownScale,
                mScreenSize.height()/mFboDownScale,
                true);


        float angleY = -180f;
        float angleX = 78.1f;
        // In the rotation vector below, sin(78.1°) ≈ 0.978 and cos(78.1°) ≈ 0.206. tan(-180°) is
        // only a tiny rounding residue, so the middle component is effectively 0.
        float angleYRad = (float) Math.toRadians(angleY);
        float angleXRad = (float) Math.toRadians(angleX);
        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uFlatten,
                0.93f);

        // Seeded from the current progress. glProgramDrawEffectUniform re-uploads it on every
        // draw, so later animateWaveIOR calls take effect.
        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uInnerProgress,
                this.mProgress);

        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uReflectStrength,
                0.15f);

        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uRefractDist,
                17.2f);

        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uRefractHOffset,
                0.79f);

        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uLightStrength,
                0.05f);

        GLES30.glUniform3f(mWaveRefrectGLWallpaper.uLightRotation,
                (float) Math.sin(angleXRad),
                (float) Math.tan(angleYRad),
                (float) Math.cos(angleXRad));

    }

    @Override
    protected void glProgramDrawEffectUniform(boolean needBlend, int inputTexture, boolean isLockScreen) {
        super.glProgramDrawEffectUniform(needBlend, inputTexture, isLockScreen);
        // The viewport must match the half-size result buffer so that the whole image lands in it.
        // The final pass restores the full-screen viewport afterwards.
        GLES30.glViewport(0, 0,
                mScreenSize.width()/mFboDownScale, mScreenSize.height()/mFboDownScale);
        GLES30.glUniform2f(mWaveRefrectGLWallpaper.uResolution,
                (float) (mScreenSize.width()/mFboDownScale), (float) (mScreenSize.height()/mFboDownScale));
        GLES30.glUniform1f(mWaveRefrectGLWallpaper.uInnerProgress, mProgress);
    }

    public void animateWaveIOR(float ior) {
        mProgress = ior;
    }

    /**
     * Sets the noise texture that useTexture binds to texture unit 1.
     */
    public void setWaveNoiseTexture(int waveNoiseTexture) {
        this.mWaveNoiseTexture = waveNoiseTexture;
    }

    /**
     * Also binds the wave noise texture to texture unit 1.
     */
    @Override
    public void useTexture(int inputTexture, boolean applyEffect) {
        super.useTexture(inputTexture, applyEffect);
        // The sampler uniform is pointed at the same unit the noise texture is bound to; unit 1 is
        // left active when this returns.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0+1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mWaveNoiseTexture);
        GLES30.glUniform1i(mWaveRefrectGLWallpaper.uNoiseTex, 1);
    }


}
