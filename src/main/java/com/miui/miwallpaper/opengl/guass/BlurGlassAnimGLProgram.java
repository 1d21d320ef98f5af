package com.miui.miwallpaper.opengl.guass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;

import effect_engine.utils.FBO;

/**
 * High blur mirror (effect 3): a dual-filter blur. The clip pass fits the image to the screen,
 * down passes halve it level by level, a two-pass Gaussian smooths the smallest level and the up
 * pass brings it back to screen size with the frosted look. The radius picks how many levels run
 * and the Gaussian's width; at radius 0 only clip and up run.
 */
public class BlurGlassAnimGLProgram extends GlassAnimGLProgram {
    private static final int MAX_LEVELS = 4;
    /**
     * Largest radius one level covers; beyond it the next level halves the image again.
     */
    private static final float LEVEL_RADIUS = 8f;

    private final ClipAnimGLProgram mClipProgram;
    private final DownSamplingAnimGLProgram mDownProgram;
    private final GuassAnimGLProgram mGuassProgram;
    private final UpSamplingAnimGLProgram mUpProgram;
    private final int mOriginBitmapWidth;
    private final int mOriginBitmapHeight;
    private final boolean mIgnoreOriginSize;
    private FBO mClipFBO;
    private final FBO[] mLevelFBOs = new FBO[MAX_LEVELS];
    private final FBO[] mTempFBOs = new FBO[MAX_LEVELS];
    private volatile float mRadius;
    private float mRadiusScale = 1f;
    private volatile int mLevels;

    /**
     * originBitmapWidth and originBitmapHeight are the size of the picture the wallpaper was made
     * from (0 when unknown); ignoreOriginSize blurs every picture at the full radius.
     */
    public BlurGlassAnimGLProgram(Context context, int originBitmapWidth, int originBitmapHeight, boolean ignoreOriginSize) {
        super(context);
        mOriginBitmapWidth = originBitmapWidth;
        mOriginBitmapHeight = originBitmapHeight;
        mIgnoreOriginSize = ignoreOriginSize;
        mClipProgram = new ClipAnimGLProgram(context);
        mDownProgram = new DownSamplingAnimGLProgram(context);
        mGuassProgram = new GuassAnimGLProgram(context);
        mUpProgram = new UpSamplingAnimGLProgram(context);
        mDownProgram.setScale(1f);
    }

    @Override
    protected Bitmap getBitmap(boolean isBlur) {
        return mBitmap;
    }

    @Override
    public void useGLProgram() {
        mClipProgram.useGLProgram();
        mDownProgram.useGLProgram();
        mGuassProgram.useGLProgram();
        mUpProgram.useGLProgram();
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        mClipProgram.onSurfaceCreated(bitmap);
        mDownProgram.onSurfaceCreated(bitmap);
        mGuassProgram.onSurfaceCreated(bitmap);
        mUpProgram.onSurfaceCreated(bitmap);
        // A picture smaller than the screen was enlarged to fill it and is soft already, so it
        // takes a proportionally smaller radius.
        if (!mIgnoreOriginSize && mOriginBitmapWidth > 0 && mOriginBitmapHeight > 0) {
            mRadiusScale = Math.min(1f, Math.max((float) mOriginBitmapWidth / mScreenSize.width(),
                    (float) mOriginBitmapHeight / mScreenSize.height()));
        }
        setRadius(mRadius);
        createFBOs(mScreenSize.width(), mScreenSize.height());
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        mClipProgram.onSurfaceChanged(width, height);
        mDownProgram.onSurfaceChanged(width, height);
        mGuassProgram.onSurfaceChanged(width, height);
        mUpProgram.onSurfaceChanged(width, height);
        createFBOs(mScreenSize.width(), mScreenSize.height());
    }

    /**
     * The clip FBO has the screen's size, as the clip pass draws at that viewport; level i has
     * 1 / 2^(i+1) of it, and each level has a second buffer of its size for the Gaussian. The
     * engines set up the surface from more than one thread, so the buffers change under the
     * program's lock, and draws take it too.
     */
    private synchronized void createFBOs(int width, int height) {
        destroyFBOs();
        mClipFBO = new FBO(width, height, false);
        for (int i = 0; i < MAX_LEVELS; i++) {
            final int w = Math.max(1, width >> (i + 1));
            final int h = Math.max(1, height >> (i + 1));
            mLevelFBOs[i] = new FBO(w, h, false);
            mTempFBOs[i] = new FBO(w, h, false);
        }
        mClipProgram.setFBO(mClipFBO);
    }

    private synchronized void destroyFBOs() {
        if (mClipFBO != null) {
            mClipFBO.destroy();
            mClipFBO = null;
        }
        for (int i = 0; i < MAX_LEVELS; i++) {
            if (mLevelFBOs[i] != null) {
                mLevelFBOs[i].destroy();
                mTempFBOs[i].destroy();
                mLevelFBOs[i] = null;
                mTempFBOs[i] = null;
            }
        }
    }

    /**
     * isBindFBO leaves the result in the up pass's FBO (getFBOTexture); otherwise it goes to the
     * current target. Does nothing before the surface exists.
     */
    @Override
    public synchronized void commonDraw(boolean isBindFBO, int textureId, boolean useInputTexture) {
        if (mClipFBO == null) {
            return;
        }
        mClipProgram.commonDraw(true, useInputTexture ? textureId : mTextureId, false);
        int texture = mClipFBO.getFboTexture();
        final int levels = mLevels;
        for (int i = 0; i < levels; i++) {
            final FBO level = mLevelFBOs[i];
            GLES30.glViewport(0, 0, level.getWidth(), level.getHeight());
            mDownProgram.setFBO(level);
            mDownProgram.commonDraw(true, texture, false);
            texture = level.getFboTexture();
        }
        if (levels > 0) {
            final FBO level = mLevelFBOs[levels - 1];
            GLES30.glViewport(0, 0, level.getWidth(), level.getHeight());
            mGuassProgram.setFBO(mTempFBOs[levels - 1]);
            final int horizontal = mGuassProgram.draw(0, texture, false, true);
            mGuassProgram.setFBO(level);
            texture = mGuassProgram.draw(1, horizontal, false, true);
        }
        mUpProgram.commonDraw(isBindFBO, texture, false);
    }

    @Override
    public int getFBOTexture() {
        return mUpProgram.getFBOTexture();
    }

    /**
     * radius is in screen pixels, 0 (no blur) to 76 (the shown state).
     */
    public void setRadius(float radius) {
        mRadius = radius;
        final float scaled = radius * mRadiusScale;
        if (scaled < 0.5f) {
            mLevels = 0;
            return;
        }
        int levels = 1;
        while (levels < MAX_LEVELS && scaled / (1 << levels) > LEVEL_RADIUS) {
            levels++;
        }
        final float levelRadius = scaled / (1 << levels);
        // The Gaussian takes its variance; its deviation is half the radius left at that level.
        mGuassProgram.getRadiusFromSigma(Math.max(0.25f, levelRadius * levelRadius / 4f));
        mLevels = levels;
    }

    public float getBlurRadius() {
        return mRadius;
    }

    public void setShadowRatio(float shadowRatio) {
        mUpProgram.setShadowRatio(shadowRatio);
    }

    /**
     * Whether the up pass flips the rows when it draws into its FBO.
     */
    public void setIsNeedReverse(boolean isNeedReverse) {
        mUpProgram.setIsNeedReverse(isNeedReverse);
    }

    public void setIsNeedAddSaturn(boolean isNeedAddSaturn) {
        mUpProgram.setIsNeedAddSaturn(isNeedAddSaturn);
    }

    public float[] getTranslateXY() {
        return new float[]{mTranslateX, mTranslateY};
    }

    public float[] getScaleXY() {
        return new float[]{mScaleX, mScaleY};
    }

    /**
     * The fit, scale and offset apply in the clip pass; the later passes fill their buffers.
     */
    @Override
    public void updateMVPMatrix(int width, int height, Rect bitmapRect) {
        super.updateMVPMatrix(width, height, bitmapRect);
        mClipProgram.updateMVPMatrix(width, height, bitmapRect);
    }

    @Override
    public void setIdentityMVPMatrix() {
        super.setIdentityMVPMatrix();
        mClipProgram.setIdentityMVPMatrix();
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        super.setScale(scaleX, scaleY);
        mClipProgram.setScale(scaleX, scaleY);
    }

    @Override
    public void setTranslate(float translateX, float translateY) {
        super.setTranslate(translateX, translateY);
        mClipProgram.setTranslate(translateX, translateY);
    }

    @Override
    public void onSwitchScreen() {
        super.onSwitchScreen();
        mClipProgram.onSwitchScreen();
        mDownProgram.onSwitchScreen();
        mGuassProgram.onSwitchScreen();
        mUpProgram.onSwitchScreen();
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        mClipProgram.disposeTexture();
        mDownProgram.disposeTexture();
        mGuassProgram.disposeTexture();
        mUpProgram.disposeTexture();
        destroyFBOs();
    }
}
