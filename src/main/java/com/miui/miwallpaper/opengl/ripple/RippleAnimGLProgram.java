/*
 * Renders the ripple glass effect on top of the parent glass program. onSurfaceCreated loads one
 * depth image as a repeating texture and sets fixed uniforms plus three ripple circles, and
 * onSurfaceChanged recomputes the circles for the new screen size. On each draw, useTexture binds
 * that texture to units 1 to 4 and glProgramDrawEffectUniform writes progress and time, which
 * arrive from the animator through animateRippleIOR and animateRippleMoveSpeed. Every uniform
 * handle comes from mRippleAnimGLWallpaper, which only getImageGLWallpaper assigns, so that call
 * must come before the others.
 */
package com.miui.miwallpaper.opengl.ripple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import miuix.mgl.Texture;
import miuix.mgl.Texture2D;

public class RippleAnimGLProgram extends GlassAnimGLProgram {
    private Texture depthTex, normalTex, fbmTex, smoothstepTex;
    private long mLasTime;
    /**
     * Radii and centres are in a 1080 by 2400 layout and are scaled to the screen before upload;
     * radius n pairs with centre n.
     */
    private float uRippleRadius2 = 767;
    private float uRippleRadius1 = 653;
    private float uRippleRadius3 = 1231;
    /**
     * Holds the uniform handles; null until getImageGLWallpaper runs.
     */
    private RippleAnimGLWallpaper mRippleAnimGLWallpaper;
    private float[] uRippleCenterPos1 = new float[]{205, 1906};
    private float[] uRippleCenterPos2 = new float[]{1149, 1854};
    private float[] uRippleCenterPos3 = new float[]{905, 303};
    private float mTime;


    public RippleAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isPad) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        // Scale is the longer screen side over 2400; a 1080 by 2340 screen gives 2340 / 2400 =
        // 0.975.
        int width = mScreenSize.width() > mScreenSize.height() ? mScreenSize.width() : mScreenSize.height();
        float scale = (width / 2400f);
        Bitmap decodeResource = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ripple_depth);
        depthTex = Texture2D.createFromBitmap(decodeResource);
        // REPEAT tiles the texture when the shader samples outside the 0 to 1 coordinate range.
        depthTex.setWrapMod(Texture.TextureWrapMod.REPEAT);
        // The other samplers read the same map: no normal, fbm or smoothstep map ships.
        normalTex = fbmTex = smoothstepTex = depthTex;
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uLodThres_Fac_Shadow_Highlight, 1.2f, 3.0f, 0.45f, 1.0f);
        // Entries 0 and 5 are the matrix's x and y scale terms; the time component starts at 0
        // until glProgramDrawEffectUniform writes mTime / 50.
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uGlassScale_uInnerProgress_uTime, mMVPMatrix[0], mMVPMatrix[5], mProgress, 0.0f);
        float deltaX = 0;
        int GlOthoRatioWidth = mScreenSize.width();
        int glMyWidth = 1080;
        // Each centre is scaled, then shifted so the scaled layout sits centred on screen. For
        // 1080 by 2340 at scale 0.975: x = 205 * 0.975 + (1080 - 1053) / 2 = 213.4, y = 1906 *
        // 0.975 + (2340 - 2340) / 2 = 1858.4, radius = 653 * 0.975 = 636.7; the fourth value is a
        // fixed 1.2.
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uRipplePosRadius1_uIOR,
                (uRippleCenterPos1[0] * scale + deltaX + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2), (uRippleCenterPos1[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2), uRippleRadius1 * scale
                , 1.2f);
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uRipplePosRadius2_uNormalScale,
                (uRippleCenterPos2[0] * scale + deltaX + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2),
                (uRippleCenterPos2[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2),
                uRippleRadius2 * scale, 1.0f);
        GLES30.glUniform3f(mRippleAnimGLWallpaper.uRipplePosRadius3, (uRippleCenterPos3[0] * scale + deltaX + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2), (uRippleCenterPos3[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2), uRippleRadius3 * scale);
    }

    public void animateRippleIOR(float progress) {
        // Clamps to [0, 1], so 1.3 is stored as 1 and -0.2 as 0.
        mProgress = Math.min(1, Math.max(0, progress));
    }

    @Override
    protected int getVertexShader() {
        return getNowShaderResourceID(mContext, R.raw.vertex_shader, R.raw.vertex_clamp_border);
    }

    @Override
    protected int getFragmentShader() {
        return getNowShaderResourceID(mContext, R.raw.ripple, R.raw.ripple_clamp_border);
    }


    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        // Creates a new wrapper on every call and also stores it, which is how the handles used by
        // every other method get set.
        return mRippleAnimGLWallpaper =  new RippleAnimGLWallpaper(this);
    }


    @Override
    protected void glProgramDrawEffectUniform(boolean isPad, int deltaX, boolean isOrtho) {
       super.glProgramDrawEffectUniform(isPad, deltaX, isOrtho);
        // The animator passes time already reduced modulo 50, so time / 50 lies between -1 and 1.
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uGlassScale_uInnerProgress_uTime, mMVPMatrix[0], mMVPMatrix[5], mProgress, mTime / 50f);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        int max = mScreenSize.width() > mScreenSize.height() ? mScreenSize.width() : mScreenSize.height();
        float scale = (max / 2400f);
        // case_width is 0, so the circles follow the same formula as in onSurfaceCreated, only
        // with the new screen size.
        int case_width = 0, GlOthoRatioWidth = mScreenSize.width();
        int glMyWidth = 1080;
        // Runs before the glUniform calls, which write to whichever program is current.
        useCreateGLProgram();
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uRipplePosRadius1_uIOR,
                (uRippleCenterPos1[0] * scale + case_width + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2), (uRippleCenterPos1[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2), uRippleRadius1 * scale
                , 1.2f);
        GLES30.glUniform4f(mRippleAnimGLWallpaper.uRipplePosRadius2_uNormalScale,
                (uRippleCenterPos2[0] * scale + case_width + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2),
                (uRippleCenterPos2[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2),
                uRippleRadius2 * scale, 1.0f);
        GLES30.glUniform3f(mRippleAnimGLWallpaper.uRipplePosRadius3, (uRippleCenterPos3[0] * scale + case_width + (GlOthoRatioWidth + (-glMyWidth * scale)) / 2), (uRippleCenterPos3[1] * scale + (mScreenSize.height() + (-2400 * scale)) / 2), uRippleRadius3 * scale);
    }


    @Override
    public void useTexture(int deltaX, boolean isOrtho) {
        // Sampler uniforms take the texture unit index (1 to 4), not the texture ID; all four
        // units receive the same depth texture.
        super.useTexture(deltaX, isOrtho);
        //深度材质
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, depthTex.getTextureID());
        GLES30.glUniform1i(mRippleAnimGLWallpaper.uDepthTex, 1);
        //法线材质
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, normalTex.getTextureID());
        GLES30.glUniform1i(mRippleAnimGLWallpaper.uNormalTex, 2);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, fbmTex.getTextureID());
        GLES30.glUniform1i(mRippleAnimGLWallpaper.uFbmTex, 3);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, smoothstepTex.getTextureID());
        GLES30.glUniform1i(mRippleAnimGLWallpaper.uSmoothstepTex, 4);
    }

    protected void animateRippleMoveSpeed(float speed) {
        mTime = speed;
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        // All four fields share one texture ID, so the array lists that ID four times; nothing is
        // deleted if the texture was never created.
        if (depthTex != null && normalTex != null && fbmTex != null && smoothstepTex != null) {
            GLES30.glDeleteTextures(4, new int[]{depthTex.getTextureID(), normalTex.getTextureID(), fbmTex.getTextureID(), smoothstepTex.getTextureID()}, 0);
        }
    }


}
