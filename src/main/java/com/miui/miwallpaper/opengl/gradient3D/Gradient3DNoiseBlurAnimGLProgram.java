/*
 * Renders the gradient3d fragment shader with noise uniforms. The constructor seeds a random
 * pattern in [0, 10) and full progress. Surface creation sets a fixed octave and frequency once,
 * and every effect draw uploads the current progress and pattern. The animate* setters only store
 * values, so a change shows on the next draw.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

public class Gradient3DNoiseBlurAnimGLProgram extends GlassAnimGLProgram {
    private Gradient3DNoiseBlurAnimGLWallpaper mGradient3DNoiseBlurAnimGLWallpaper;
    private float mPattern;

    public Gradient3DNoiseBlurAnimGLProgram(Context context) {
        super(context);
        mPattern = (float) (Math.random() * 10);
        mProgress = 1f;
    }

    @Override
    protected Bitmap getBitmap(boolean isStartState) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        // These uniform writes, and those in glProgramDrawEffectUniform, dereference the wallpaper
        // field that only getImageGLWallpaper assigns.
        GLES30.glUniform1f(mGradient3DNoiseBlurAnimGLWallpaper.uOctave, 7.4f);
        GLES30.glUniform1f(mGradient3DNoiseBlurAnimGLWallpaper.uFrequency, 0.9f);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.gradient3d;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        // A new wallpaper object replaces the field on every call, so the uniform locations used
        // later come from the most recent one.
        mGradient3DNoiseBlurAnimGLWallpaper = new Gradient3DNoiseBlurAnimGLWallpaper(this);
        return mGradient3DNoiseBlurAnimGLWallpaper;
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean isFadeIn, int index, boolean isBottomLayer) {
        super.glProgramDrawEffectUniform(isFadeIn, index, isBottomLayer);
        GLES30.glUniform1f(mGradient3DNoiseBlurAnimGLWallpaper.uProgress, mProgress);
        GLES30.glUniform1f(mGradient3DNoiseBlurAnimGLWallpaper.uPattern, mPattern);
    }

    public void animateNoiseProgress(float progress) {
        mProgress = progress;
    }

    public void animateNoisePattern(float pattern) {
        mPattern = pattern;
    }
}
