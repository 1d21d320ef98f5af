package com.miui.miwallpaper.opengl.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

/**
 * The right-hand glass of the geometry effect: a sphere and a ring on the right of the screen that
 * travel down as the position runs from 0 to 1 and come back in at the top. It draws the
 * wallpaper into its own FBO, which the left-hand glass reads.
 */
public class RSphereAndRoundGeo extends GlassAnimGLProgram {
    private static final float SPHERE_RADIUS = 0.2f;
    private static final float ROUND_RADIUS = 0.28f;
    private static final float ROUND_WIDTH = 0.07f;
    private SphereAndRoundGeoGLWallpaper mGeoGLWallpaper;
    /**
     * Centre of both shapes as a share of the screen width.
     */
    private final float mCenterX;
    /**
     * 1 moves the shapes down as the position grows, -1 up.
     */
    private final float mDirection;
    private final boolean mOwnFBO;
    private float mPos;

    public RSphereAndRoundGeo(Context context) {
        this(context, 0.68f, 1f, true);
    }

    RSphereAndRoundGeo(Context context, float centerX, float direction, boolean ownFBO) {
        super(context);
        mCenterX = centerX;
        mDirection = direction;
        mOwnFBO = ownFBO;
    }

    @Override
    protected Bitmap getBitmap(boolean useDepth) {
        return mBitmap;
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.sphere_and_round_geo;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mGeoGLWallpaper = new SphereAndRoundGeoGLWallpaper(this);
        return mGeoGLWallpaper;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        if (mOwnFBO) {
            if (mResultFBO != null) {
                mResultFBO.destroy();
            }
            mResultFBO = new FBO(mScreenSize.width(), mScreenSize.height(), false);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mOwnFBO) {
            if (mResultFBO != null) {
                mResultFBO.destroy();
            }
            mResultFBO = new FBO(width, height, false);
        }
    }

    /**
     * Shapes are placed in pixels of the target; the ring runs half a cycle behind the sphere.
     */
    @Override
    protected void glProgramDrawEffectUniform(boolean isBindFBO, int textureId, boolean useInputTexture) {
        super.glProgramDrawEffectUniform(isBindFBO, textureId, useInputTexture);
        final boolean toFBO = isBindFBO && mResultFBO != null;
        final float width = toFBO ? mResultFBO.getWidth() : mScreenSize.width();
        final float height = toFBO ? mResultFBO.getHeight() : mScreenSize.height();
        final float sphereRadius = SPHERE_RADIUS * width;
        final float roundRadius = ROUND_RADIUS * width;
        GLES30.glUniform3f(mGeoGLWallpaper.uSphere, mCenterX * width,
                travel(mPos, height, sphereRadius), sphereRadius);
        GLES30.glUniform4f(mGeoGLWallpaper.uRound, mCenterX * width,
                travel(mPos + 0.5f, height, roundRadius), roundRadius, ROUND_WIDTH * width);
        GLES30.glUniform1f(mGeoGLWallpaper.uGeoIOR, mProgress);
    }

    /**
     * Centre y of a shape of the given radius at this point of its cycle, from just above the
     * screen to just below it.
     */
    private float travel(float pos, float height, float radius) {
        float t = pos - (float) Math.floor(pos);
        if (mDirection < 0) {
            t = 1f - t;
        }
        return -radius + t * (height + 2 * radius);
    }

    /**
     * 0 to 1; the shapes make one pass over the screen.
     */
    public void animateGeoPos(float pos) {
        mPos = pos;
    }

    /**
     * 1 hides the glass, 0 shows it.
     */
    public void animateGeoIOR(float ior) {
        mProgress = ior;
    }

    /**
     * Back to the unzoomed, centred image.
     */
    public void resetGlassScale() {
        setScale(1f, 1f);
        setTranslate(0f, 0f);
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        if (mOwnFBO && mResultFBO != null) {
            mResultFBO.destroy();
            mResultFBO = null;
        }
    }
}
