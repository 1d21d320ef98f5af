package com.miui.miwallpaper.opengl.gradient2D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.gradient3D.Gradient2DNoiseBlurAnimGLProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimGLProgram;

/**
 * 2D gradient (effect 9, shader 0): the wallpaper blurred at the full radius, under the noise
 * colour gradient. The gradient pass is the last one: it takes the fit to the surface and draws to
 * the target, or into its own FBO (getFBOTexture).
 */
public class Gradient2DAnimGLProgram extends GlassAnimGLProgram {
    private static final float BLUR_RADIUS = 76f;
    private final BlurGlassAnimGLProgram mBlurAnimGLProgram;
    private final Gradient2DNoiseBlurAnimGLProgram mGradient2DNoiseAnimGLProgram;

    public Gradient2DAnimGLProgram(Context context) {
        super(context);
        mBlurAnimGLProgram = new BlurGlassAnimGLProgram(context, 0, 0, true);
        // The blur result is read by the gradient pass, so it is stored with its rows flipped
        // like every other pass result.
        mBlurAnimGLProgram.setIsNeedReverse(true);
        mGradient2DNoiseAnimGLProgram = new Gradient2DNoiseBlurAnimGLProgram(context);
    }

    @Override
    protected Bitmap getBitmap(boolean useStaticBlur) {
        return mBitmap;
    }

    @Override
    public void useGLProgram() {
        mBlurAnimGLProgram.useGLProgram();
        mGradient2DNoiseAnimGLProgram.useGLProgram();
    }

    @Override
    public void setup(Bitmap bitmap, TextureConfig textureConfig) {
        mBlurAnimGLProgram.setup(bitmap, textureConfig);
        mGradient2DNoiseAnimGLProgram.setup(bitmap, textureConfig);
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
        mBlurAnimGLProgram.onSurfaceCreated(bitmap);
        mBlurAnimGLProgram.setRadius(BLUR_RADIUS);
        mGradient2DNoiseAnimGLProgram.onSurfaceCreated(bitmap);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mBlurAnimGLProgram.onSurfaceChanged(width, height);
        mGradient2DNoiseAnimGLProgram.onSurfaceChanged(width, height);
    }

    @Override
    public void commonDraw(boolean isBindFBO, int textureId, boolean useInputTexture) {
        mBlurAnimGLProgram.commonDraw(true, textureId, useInputTexture);
        mGradient2DNoiseAnimGLProgram.commonDraw(isBindFBO, mBlurAnimGLProgram.getFBOTexture(), true);
    }

    @Override
    public int getFBOTexture() {
        return mGradient2DNoiseAnimGLProgram.getFBOTexture();
    }

    /**
     * The blur fills its buffers with the whole image; the gradient pass fits the result.
     */
    @Override
    public void updateMVPMatrix(int width, int height, Rect bitmapRect) {
        super.updateMVPMatrix(width, height, bitmapRect);
        mGradient2DNoiseAnimGLProgram.updateMVPMatrix(width, height, bitmapRect);
        mBlurAnimGLProgram.setIdentityMVPMatrix();
    }

    @Override
    public void setIdentityMVPMatrix() {
        super.setIdentityMVPMatrix();
        mGradient2DNoiseAnimGLProgram.setIdentityMVPMatrix();
        mBlurAnimGLProgram.setIdentityMVPMatrix();
    }

    @Override
    public void onSwitchScreen() {
        super.onSwitchScreen();
        mBlurAnimGLProgram.onSwitchScreen();
        mGradient2DNoiseAnimGLProgram.onSwitchScreen();
    }

    @Override
    public void disposeTexture() {
        mBlurAnimGLProgram.disposeTexture();
        mGradient2DNoiseAnimGLProgram.disposeTexture();
    }

    /**
     * 1 is the finished gradient, 0 the plain blurred wallpaper.
     */
    public void animateNoiseProgress(float progress) {
        mGradient2DNoiseAnimGLProgram.animateNoiseProgress(progress);
    }

    public void animateNoisePattern(float pattern) {
        mGradient2DNoiseAnimGLProgram.animateNoisePattern(pattern);
    }

    public void animateNoiseColorSwatch(float factor) {
        mGradient2DNoiseAnimGLProgram.animateNoiseColorSwatch(factor);
    }
}
