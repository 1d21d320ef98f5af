/*
 * Runs an LSphereAndRoundGeo and an RSphereAndRoundGeo program as one effect: setup, surface,
 * animation, matrix and disposal calls go to both. Drawing chains them, so the R pass renders
 * first and its framebuffer texture feeds the L pass. The L program owns the final output through
 * setResultFBO and getFBOTexture. The R program alone holds the transform that the scale,
 * translate and matrix getters and setters use.
 */
package com.miui.miwallpaper.opengl.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.util.ScreenUtils;

import effect_engine.utils.FBO;

public class GeometryAnimGLProgram extends GlassAnimGLProgram {
    private final RSphereAndRoundGeo mRSphereAndRoundGeo;
    private final LSphereAndRoundGeo mLSphereAndRoundGeo;

    public GeometryAnimGLProgram(Context context) {
        super(context);
        mLSphereAndRoundGeo = new LSphereAndRoundGeo(context);
        mRSphereAndRoundGeo = new RSphereAndRoundGeo(context);
    }

    @Override
    protected Bitmap getBitmap(boolean useDepth) {
        return mBitmap;
    }

    @Override
    public void setup(Bitmap bitmap, TextureConfig textureConfig) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            // The passed textureConfig is ignored; each geometry gets its own new config with
            // mipmapped trilinear minification, linear magnification and edge clamping on both
            // axes.
            mLSphereAndRoundGeo.setup(bitmap, new TextureConfig(GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE));
            mRSphereAndRoundGeo.setup(bitmap, new TextureConfig(GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE));
        }
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        // Bounds span the whole bitmap, for example a 1080x2400 bitmap gives Rect(0, 0, 1080,
        // 2400). This is mapped against the parent's screen size, and R is updated before L.
        updateMVPMatrix(mScreenSize.width(), mScreenSize.height(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        mRSphereAndRoundGeo.onSurfaceCreated(bitmap);
        mLSphereAndRoundGeo.onSurfaceCreated(bitmap);
    }

    @Override
    public void onSurfaceChanged(int screenWidth, int screenHeight) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.onSurfaceChanged(screenWidth, screenHeight);
            mLSphereAndRoundGeo.onSurfaceChanged(screenWidth, screenHeight);
        }
    }

    @Override
    public void useGLProgram() {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mLSphereAndRoundGeo.useGLProgram();
            mRSphereAndRoundGeo.useGLProgram();
        }
    }

    public void animateGeoPos(float pos) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mLSphereAndRoundGeo.animateGeoPos(pos);
            mRSphereAndRoundGeo.animateGeoPos(pos);
        }
    }

    public void animateGeoIOR(float ior) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            // mProgress mirrors the latest IOR, but only when both geometries exist.
            mProgress = ior;
            mLSphereAndRoundGeo.animateGeoIOR(ior);
            mRSphereAndRoundGeo.animateGeoIOR(ior);
        }
    }

    @Override
    public void commonDraw(boolean blend, int nextTexture, boolean changeSize) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            // R must draw first, always with blending on, so its FBO holds a finished frame before
            // L samples it.
            mRSphereAndRoundGeo.commonDraw(true, nextTexture, changeSize);
            // L takes the caller's blend flag, uses R's FBO texture as its input and forces
            // changeSize to true.
            mLSphereAndRoundGeo.commonDraw(blend, mRSphereAndRoundGeo.getFBOTexture(), true);
        }
    }


    @Override
    public int getFBOTexture() {
        // The combined result is L's FBO texture, since L draws last; 0 means there is no texture.
        return mLSphereAndRoundGeo != null ? mLSphereAndRoundGeo.getFBOTexture() : 0;
    }

    @Override
    public void updateMVPMatrix(int screenW, int screenH, Rect bound) {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.updateMVPMatrix(screenW, screenH, bound);
            mLSphereAndRoundGeo.updateMVPMatrix(screenW, screenH, bound);
        }
    }

    @Override
    public void setResultFBO(FBO fbo) {
        // Only L gets the result FBO because its pass produces the final output.
        mLSphereAndRoundGeo.setResultFBO(fbo);
    }

    @Override
    public void setIdentityMVPMatrix() {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.setIdentityMVPMatrix();
            mLSphereAndRoundGeo.setIdentityMVPMatrix();
        }
    }

    @Override
    public void disposeTexture() {
        if (mLSphereAndRoundGeo != null && mRSphereAndRoundGeo != null) {
            mLSphereAndRoundGeo.disposeTexture();
            mRSphereAndRoundGeo.disposeTexture();
        }
    }


    public float[] getTranslateXY() {
        // Builds a new array on each call from R's translate fields. With no R it returns zeros,
        // or ones in getScaleXY.
        return mRSphereAndRoundGeo != null ? new float[]{mRSphereAndRoundGeo.mTranslateX, mRSphereAndRoundGeo.mTranslateY} : new float[]{0, 0};
    }

    public float[] getScaleXY() {
        return mRSphereAndRoundGeo != null ? new float[]{mRSphereAndRoundGeo.mScaleX, mRSphereAndRoundGeo.mScaleY} : new float[]{1, 1};
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        // Only R's transform is changed here; L is not touched.
        if (mRSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.setScale(scaleX, scaleY);
        }
    }

    @Override
    public void setTranslate(float xOffset, float yOffset) {
        if (mRSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.setTranslate(xOffset, yOffset);
        }
    }

    @Override
    public float[] getMVPMatrix() {
        // Falls back to the parent's matrix when R is absent.
        return mRSphereAndRoundGeo != null ? mRSphereAndRoundGeo.getMVPMatrix() : mMVPMatrix;
    }

    @Override
    public void onSwitchScreen() {
        // Reads the current screen rect again and resizes both geometries to its width and height.
        Rect rect = ScreenUtils.getScreenRect(mContext);
        onSurfaceChanged(rect.width(), rect.height());
    }

    public void resetGlassScale() {
        if (mRSphereAndRoundGeo != null && mLSphereAndRoundGeo != null) {
            mRSphereAndRoundGeo.resetGlassScale();
            mLSphereAndRoundGeo.resetGlassScale();
        }
    }
}
