/*
 * Builds a three-stage wallpaper effect by chaining the blur-plus-2D-noise composite with a second
 * program, mGradient3DNoiseBlurAnimGLProgram. Lifecycle calls go to both children; at draw time
 * the 2D composite renders first and its FBO texture feeds the 3D pass, whose FBO is this
 * program's result. Only the 3D pass gets the caller's MVP matrix, while the 2D chain is kept at
 * identity. The animate methods push progress and pattern to both chains and the colour swatch
 * only to the 2D chain, and setResourceBitmap separately extracts main colours from two bitmaps.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;

import effect_engine.utils.FBO;

import miuix.mipalette.MiPalette;

public class Gradient3DAnimGLProgram extends GlassAnimGLProgram {
    private final Gradient2D_3DAnimGLProgram mGradient2DAnimGLProgram;
    private final Gradient3DNoiseBlurAnimGLProgram mGradient3DNoiseBlurAnimGLProgram;
    private int[] mCurrentColor;
    private int[] mTargetColor;
    private Bitmap mCurrentBitmap;
    private Bitmap mTargetBitmap;

    public Gradient3DAnimGLProgram(Context context) {
        super(context);
        mGradient2DAnimGLProgram = new Gradient2D_3DAnimGLProgram(context);
        mGradient3DNoiseBlurAnimGLProgram = new Gradient3DNoiseBlurAnimGLProgram(context);
    }

    @Override
    protected Bitmap getBitmap(boolean useStaticBlur) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        // The base onSurfaceCreated is skipped; the bitmap is kept only so getBitmap can return
        // it, and both children are set up on that same bitmap.
        mBitmap = bitmap;
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            mGradient2DAnimGLProgram.onSurfaceCreated(mBitmap);
            mGradient3DNoiseBlurAnimGLProgram.onSurfaceCreated(mBitmap);
        }
    }

    @Override
    public void setup(Bitmap bitmap, TextureConfig textureConfig) {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            mGradient2DAnimGLProgram.setup(bitmap, textureConfig);
            mGradient3DNoiseBlurAnimGLProgram.setup(bitmap, textureConfig);
        }
    }

    @Override
    public void useGLProgram() {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            mGradient2DAnimGLProgram.useGLProgram();
            mGradient3DNoiseBlurAnimGLProgram.useGLProgram();
        }
    }

    @Override
    public void commonDraw(boolean triggerPartialBlur, int textureId, boolean useTranslucentMask) {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            // As in the 2D composite, the first stage always gets triggerPartialBlur true and the
            // second always gets the translucent mask, so the caller's triggerPartialBlur reaches
            // only the 3D pass, which must draw after the 2D chain to read its fresh texture.
            mGradient2DAnimGLProgram.commonDraw(true, textureId, useTranslucentMask);
            mGradient3DNoiseBlurAnimGLProgram.commonDraw(triggerPartialBlur, mGradient2DAnimGLProgram.getFBOTexture(), true);
        }
    }

    @Override
    public int getFBOTexture() {
        if (mGradient3DNoiseBlurAnimGLProgram != null) {
            return mGradient3DNoiseBlurAnimGLProgram.getFBOTexture();
        }
        return 0;
    }

    @Override
    public void updateMVPMatrix(int width, int height, Rect rect) {
        if (mGradient2DAnimGLProgram == null || mGradient3DNoiseBlurAnimGLProgram == null) {
            return;
        }
        // The supplied size and rect apply only to the final 3D pass; the intermediate 2D chain is
        // reset to identity on each call so its output texture stays untransformed.
        mGradient3DNoiseBlurAnimGLProgram.updateMVPMatrix(width, height, rect);
        mGradient2DAnimGLProgram.setIdentityMVPMatrix();
    }

    @Override
    public void setIdentityMVPMatrix() {
        if (mGradient2DAnimGLProgram == null || mGradient3DNoiseBlurAnimGLProgram == null) {
            return;
        }
        mGradient3DNoiseBlurAnimGLProgram.setIdentityMVPMatrix();
        mGradient2DAnimGLProgram.setIdentityMVPMatrix();
    }

    @Override
    public void setResultFBO(FBO finalFBO) {
        if (mGradient2DAnimGLProgram == null || mGradient3DNoiseBlurAnimGLProgram == null) {
            return;
        }
        // Both stages are pointed at one shared FBO, so a change of the final target goes through
        // this method to reach both.
        mGradient3DNoiseBlurAnimGLProgram.setResultFBO(finalFBO);
        mGradient2DAnimGLProgram.setResultFBO(finalFBO);
    }

    public void animateNoiseProgress(float progress) {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            mGradient2DAnimGLProgram.animateNoiseProgress(progress);
            mGradient3DNoiseBlurAnimGLProgram.animateNoiseProgress(progress);
        }
    }

    public void animateNoisePattern(float pattern) {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            mGradient2DAnimGLProgram.animateNoisePattern(pattern);
            mGradient3DNoiseBlurAnimGLProgram.animateNoisePattern(pattern);
        }
    }

    public void animateNoiseSameColorSwatch(float factor) {
    }

    public void animateNoiseColorSwatch(float correction) {
        if (mGradient2DAnimGLProgram != null && mGradient3DNoiseBlurAnimGLProgram != null) {
            // Unlike progress and pattern, the swatch factor is forwarded only to the 2D chain.
            mGradient2DAnimGLProgram.animateNoiseColorSwatch(correction);
        }
    }

    public void setResourceBitmap(Bitmap currentBitmap, Bitmap targetBitmap) {
        mCurrentBitmap = currentBitmap;
        mTargetBitmap = targetBitmap;
        // Each returned int is unpacked as 0xRRGGBB with any higher bits dropped; for example
        // 0x3A7FC2 becomes {58, 127, 194}, each channel in 0 to 255.
        int currentRGBColor = MiPalette.getMainColorHSV(mCurrentBitmap);
        int targetRGBColor = MiPalette.getMainColorHSV(mTargetBitmap);
        mCurrentColor = new int[]{(currentRGBColor & 0xFF0000) >> 16, (currentRGBColor & 0xFF00) >> 8, (currentRGBColor & 0xFF)};
        mTargetColor = new int[]{(targetRGBColor & 0xFF0000) >> 16, (targetRGBColor & 0xFF00) >> 8, (targetRGBColor & 0xFF)};
    }
}
