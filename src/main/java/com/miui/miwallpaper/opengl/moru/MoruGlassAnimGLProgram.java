package com.miui.miwallpaper.opengl.moru;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

/**
 * Moru glass (effect 1): the wallpaper behind ribbed glass of the style mGlassId names
 * (MoruGlassParam). The animator moves the normal map (offset), fades the glass in and out (IOR
 * progress, 1 shown), zooms the wallpaper behind it (texture scale) and blends in the frosted
 * colours (saturn).
 */
public class MoruGlassAnimGLProgram extends GlassAnimGLProgram {
    /**
     * Saturation, contrast and brightness at saturn 1.
     */
    private static final float[] SATURN_CONTRAST = {1.25f, 1.08f, 0.02f, 0f};
    private MoruGlassImageGLWallpaper mMoruGlassImageGLWallpaper;
    private int mNormalTexture;
    private int mNormalMaskTexture;
    private volatile float mOffsetX = Float.NaN;
    /**
     * Zoom of the wallpaper behind the glass; NaN until animated, which means the style's scaleX.
     */
    private volatile float mTexScale = Float.NaN;
    private volatile float mSaturn;

    public MoruGlassAnimGLProgram(Context context) {
        super(context);
        mProgress = 1f;
    }

    private MoruGlassParam getParam() {
        return MoruGlassParam.getValueByIndex(mGlassId);
    }

    @Override
    protected Bitmap getBitmap(boolean isBlur) {
        return mBitmap;
    }

    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.moru_glass;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mMoruGlassImageGLWallpaper = new MoruGlassImageGLWallpaper(this);
        return mMoruGlassImageGLWallpaper;
    }

    /**
     * Loads the style's normal map and light/shadow mask, which tile across the image.
     */
    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        disposeGlassTextures();
        final MoruGlassParam param = getParam();
        mNormalTexture = loadTexture(mContext, param.normalTex, new TextureConfig(mGlassId, false));
        mNormalMaskTexture = loadTexture(mContext, param.depthLightShadowTex, new TextureConfig(mGlassId, false));
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean isBindFBO, int textureId, boolean useInputTexture) {
        super.glProgramDrawEffectUniform(isBindFBO, textureId, useInputTexture);
        final MoruGlassImageGLWallpaper wallpaper = mMoruGlassImageGLWallpaper;
        final MoruGlassParam param = getParam();
        final float texScale = Float.isNaN(mTexScale) ? param.scaleX : mTexScale;
        final float offsetX = Float.isNaN(mOffsetX) ? param.offsetX : mOffsetX;
        // The zoom behind the glass adds to the wallpaper's own scale.
        GLES30.glUniform4f(wallpaper.uScaleOffset, (mScaleX <= 0 ? 1f : mScaleX) * texScale,
                (mScaleY <= 0 ? 1f : mScaleY) * texScale, mTranslateX, mTranslateY);
        GLES30.glUniform1f(wallpaper.uDisplacement, param.displacement);
        GLES30.glUniform1f(wallpaper.uLight, 1f);
        GLES30.glUniform1f(wallpaper.uDarkness, param.darkness);
        GLES30.glUniform2f(wallpaper.uNormalOffsetXY, offsetX, 0f);
        // One tile is uNormalScaleX of the screen wide, whatever share of the image the screen
        // shows.
        GLES30.glUniform4f(wallpaper.uNormalScaleXYThickDis, mMVPMatrix[0] / param.uNormalScaleX, 1f,
                param.thickness, param.distance);
        final float aspect = mBitmap != null && mBitmap.getHeight() > 0
                ? (float) mBitmap.getWidth() / mBitmap.getHeight() : param.ASP;
        GLES30.glUniform4f(wallpaper.uAspIORLightShadow, aspect, param.IOR, param.lightness, param.shadowness);
        GLES30.glUniform1f(wallpaper.uSurfaceRatio, (float) mScreenSize.width() / mScreenSize.height());
        GLES30.glUniform4fv(wallpaper.uSaturnContrast, 1, SATURN_CONTRAST, 0);
        GLES30.glUniform1f(wallpaper.uProgress, mProgress);
        GLES30.glUniform1f(wallpaper.uSaturnProgress, mSaturn);
    }

    /**
     * Also binds the normal map to unit 1 and the light/shadow mask to unit 2.
     */
    @Override
    public void useTexture(int textureId, boolean isInputTexture) {
        super.useTexture(textureId, isInputTexture);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mNormalTexture);
        GLES30.glUniform1i(mMoruGlassImageGLWallpaper.normalTex, 1);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mNormalMaskTexture);
        GLES30.glUniform1i(mMoruGlassImageGLWallpaper.uNormalMask, 2);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
    }

    /**
     * Offset of the normal map, in tiles.
     */
    public void animateMoruGlassOffsetX(float offsetX) {
        mOffsetX = offsetX;
    }

    /**
     * 0 is plain wallpaper, 1 the full glass.
     */
    public void animateMoruGlassIOR(float progress) {
        mProgress = progress;
    }

    public void animateMoruGlassTexScale(float texScale) {
        mTexScale = texScale;
    }

    /**
     * 0 none, 1 the frosted colours, 2 twice as strong.
     */
    public void animateMoruGlassSaturn(float saturn) {
        mSaturn = saturn;
    }

    /**
     * Frosts the wallpaper again at this radius while blur is on.
     */
    public void animateMoruFrostBlurRadius(float frostBlurRadius) {
        if (mIsTurnOnBlur && mBitmap != null) {
            makeFrosting(mBitmap, Math.round(frostBlurRadius));
        }
    }

    /**
     * Back to the unzoomed, centred image, as for drawing a full-screen pass result.
     */
    public void resetMoruGlassScale() {
        setScale(1f, 1f);
        setTranslate(0f, 0f);
    }

    private void disposeGlassTextures() {
        if (mNormalTexture != 0 || mNormalMaskTexture != 0) {
            GLES30.glDeleteTextures(2, new int[]{mNormalTexture, mNormalMaskTexture}, 0);
            mNormalTexture = 0;
            mNormalMaskTexture = 0;
        }
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        disposeGlassTextures();
    }
}
