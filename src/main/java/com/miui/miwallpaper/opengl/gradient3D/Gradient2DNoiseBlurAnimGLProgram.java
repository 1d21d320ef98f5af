/*
 * Renders an animated noise gradient into its own screen-sized framebuffer, using the gradient2d
 * fragment shader over the standard vertex shader. getImageGLWallpaper creates the wallpaper
 * object whose uniform locations the rest of the class writes, so it must run before
 * onSurfaceCreated or any draw, or that field is still null. Surface callbacks rebuild the result
 * FBO and load a fixed octave, frequency and five colour swatches. Each draw then uploads the
 * current progress and pattern, which the animate setters change between frames.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

import miuix.mipalette.MiPalette;

public class Gradient2DNoiseBlurAnimGLProgram extends GlassAnimGLProgram {
    private float mPattern;
    private float mColorSwatchFactor;
    private Gradient2DNoiseBlurAnimGLWallpaper mGradient2DNoiseBlurAnimGLWallpaper;

    public Gradient2DNoiseBlurAnimGLProgram(Context context) {
        super(context);
        mProgress = 1.0f;
        // Math.random() is in [0, 1), so each instance starts on a pattern value in [0, 10), while
        // progress starts at 1.
        mPattern = (float) (Math.random() * 10);
    }

    @Override
    protected Bitmap getBitmap(boolean useStaticBlur) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        // The old framebuffer is destroyed before a new one is built, so a repeated surface event
        // does not leave the earlier FBO allocated; the new one is sized from mScreenSize after
        // the base class has handled the event.
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        mResultFBO = new FBO(mScreenSize.width(), mScreenSize.height(), true);

        // These uniform values are set once per surface creation and not changed afterwards; only
        // progress and pattern are sent again on each draw.
        GLES30.glUniform1f(mGradient2DNoiseBlurAnimGLWallpaper.uOctave, 2.7f);
        GLES30.glUniform1f(mGradient2DNoiseBlurAnimGLWallpaper.uFrequency, 0.7f);
        GLES30.glUniform3f(mGradient2DNoiseBlurAnimGLWallpaper.uColorSwatch1, 0.012f, 0.471f, 0.651f);
        GLES30.glUniform3f(mGradient2DNoiseBlurAnimGLWallpaper.uColorSwatch2, 0.349f, 0.71f, 0.851f);
        GLES30.glUniform3f(mGradient2DNoiseBlurAnimGLWallpaper.uColorSwatch3, 0.749f, 0.424f, 0.231f);
        GLES30.glUniform3f(mGradient2DNoiseBlurAnimGLWallpaper.uColorSwatch4, 0.051f, 0.051f, 0.051f);
        GLES30.glUniform3f(mGradient2DNoiseBlurAnimGLWallpaper.uColorSwatch5, 0.25f, 0.14f, 0.08f);

        MiPalette.getMainColorHSV(bitmap);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mResultFBO != null) {
            mResultFBO.destroy();
        }
        mResultFBO = new FBO(mScreenSize.width(), mScreenSize.height(), true);
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.gradient2d;
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mGradient2DNoiseBlurAnimGLWallpaper = new Gradient2DNoiseBlurAnimGLWallpaper(this);
        return mGradient2DNoiseBlurAnimGLWallpaper;
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean triggerPartialBlur, int textureId, boolean useTranslucentMask) {
        super.glProgramDrawEffectUniform(triggerPartialBlur, textureId, useTranslucentMask);
        // Uploaded on every draw, so a value passed to animateNoiseProgress or animateNoisePattern
        // shows on the next frame.
        GLES30.glUniform1f(mGradient2DNoiseBlurAnimGLWallpaper.uProgress, mProgress);
        GLES30.glUniform1f(mGradient2DNoiseBlurAnimGLWallpaper.uPattern, mPattern);
    }

    public void animateNoiseProgress(float progress) {
        mProgress = progress;
    }

    public void animateNoisePattern(float pattern) {
        mPattern = pattern;
    }

    public void animateNoiseColorSwatch(float factor) {
        mColorSwatchFactor = factor;
    }
}
