/*
 * Blends a source bitmap with a destination texture, and in high-end mode also blurs the blended
 * result. Two child programs do the work: a mix-scale program that draws the blend, and a blur
 * program used only when the high-end flag is true. Lifecycle calls go to the mix-scale program,
 * and to the blur program only in high-end mode; matrix, result-FBO and screen-switch calls go to
 * both. Because setup and onSurfaceCreated reach the blur program only while the flag is true, the
 * flag has to be set before them. After disposeTexture both children are null, and nearly every
 * call then does nothing.
 */
package com.miui.miwallpaper.opengl.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimGLProgram;

import effect_engine.utils.FBO;

public class MixTextureProgram extends GlassAnimGLProgram {

    private BlurGlassAnimGLProgram mBlurGlassAnimGLProgram;
    private MixScaleTextureProgram mMixScaleGLPorgram;

    /**
     * Despite the constant-style name, this can change at runtime through setIsHighEndDevice, and
     * it defaults to false. It selects the draw path in commonDraw, onDrawFrameToFBO and
     * getFBOTexture.
     */
    private boolean IS_HIGH_END = false;

    public MixTextureProgram(Context app) {
        super(app);
        mBlurGlassAnimGLProgram = new BlurGlassAnimGLProgram(app,0,0,true);
        mMixScaleGLPorgram = new MixScaleTextureProgram(app);
        mBlurGlassAnimGLProgram.setIsNeedAddSaturn(false);
    }

    @Override
    protected Bitmap getBitmap(boolean isLandscape) {
        return mBitmap;
    }

    @Override
    public void useGLProgram() {
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.useGLProgram();
        if(mBlurGlassAnimGLProgram != null && IS_HIGH_END) mBlurGlassAnimGLProgram.useGLProgram();
    }

    @Override
    public void setup(Bitmap bitmap,TextureConfig config) {
        if(mBlurGlassAnimGLProgram != null && IS_HIGH_END) mBlurGlassAnimGLProgram.setup(bitmap,config);
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.setup(bitmap,config);
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
        if(mBlurGlassAnimGLProgram != null && IS_HIGH_END) {
            mBlurGlassAnimGLProgram.onSurfaceCreated(bitmap);
            // The radius starts at zero, so the first high-end frames are not blurred until
            // updateMixtextureStatus passes a blurFactor.
            mBlurGlassAnimGLProgram.setRadius(0f);
        }
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.onSurfaceCreated(bitmap);
    }

    @Override
    public void onSurfaceChanged(int view_w, int view_h) {
        if(mBlurGlassAnimGLProgram != null && IS_HIGH_END) mBlurGlassAnimGLProgram.onSurfaceChanged(view_w,view_h);
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.onSurfaceChanged(view_w,view_h);
    }

    public void loadDstTexture(Bitmap dstBitmap) {
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.loadDstTexture(dstBitmap);
    }

    public synchronized void updateMixtextureStatus(float mixFactor,float blurFactor,boolean beatFlag) {
        // This stops if either child has been disposed, even in low-end mode where the blur
        // program is never used.
        if(mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        mMixScaleGLPorgram.updateMixtextureFactor(mixFactor);
        if(IS_HIGH_END) mBlurGlassAnimGLProgram.setRadius(blurFactor);
    }

    @Override
    public void commonDraw(boolean isContinus,int clip_u, boolean half) {
        if (mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        // In high-end mode the mix program renders into its own FBO, and that FBO's texture
        // becomes the blur program's input. clip_u and half are then not passed on.
        if (IS_HIGH_END) {
            mMixScaleGLPorgram.onDrawFrameToFBO();
            mBlurGlassAnimGLProgram.commonDraw(isContinus, mMixScaleGLPorgram.getFBOTexture(), true);
        } else {
            mMixScaleGLPorgram.commonDraw(isContinus, clip_u, half);
        }
    }

    @Override
    public void onDrawFrameToFBO() {
        if(mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        if(IS_HIGH_END) {
            mMixScaleGLPorgram.onDrawFrameToFBO();
            mBlurGlassAnimGLProgram.onDrawFrameToFBOUseTexture(mMixScaleGLPorgram.getFBOTexture());
        } else {
            mMixScaleGLPorgram.onDrawFrameToFBO();
        }
    }

    public void updateMixtextureScale(float scale) {
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.updateMixtextureScale(scale);
    }

    @Override
    public int getFBOTexture() {
        // The returned texture comes from the last stage of the active path. It is zero once that
        // stage has been disposed.
        if(IS_HIGH_END) {
            return mBlurGlassAnimGLProgram != null ? mBlurGlassAnimGLProgram.getFBOTexture() : 0;
        } else {
            return mMixScaleGLPorgram != null ? mMixScaleGLPorgram.getFBOTexture() : 0;
        }
    }

    @Override
    public void updateMVPMatrix(int left, int top, Rect r) {
        if(mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        mMixScaleGLPorgram.updateMVPMatrix(left, top, r);
        mBlurGlassAnimGLProgram.updateMVPMatrix(left, top, r);
    }

    public void setIsNeedReverse(boolean isNeedReverse) {
        if(mMixScaleGLPorgram != null)
            mMixScaleGLPorgram.setIsNeedReverse(IS_HIGH_END == isNeedReverse);
    }

    @Override
    public void disposeTexture() {
        if(mMixScaleGLPorgram != null) {
            mMixScaleGLPorgram.disposeTexture();
            // Each reference is nulled after disposal, so the guarded calls elsewhere skip the
            // freed program.
            mMixScaleGLPorgram = null;
        }
        if(mBlurGlassAnimGLProgram != null) {
            mBlurGlassAnimGLProgram.disposeTexture();
            mBlurGlassAnimGLProgram = null;
        }
    }

    public void setMixFactor(float factor) {
        // This sets the same factor as updateMixtextureStatus, but it is not synchronized and it
        // still works if only the blur program is gone.
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.updateMixtextureFactor(factor);
    }

    @Override
    public void setIdentityMVPMatrix() {
        if(mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        mMixScaleGLPorgram.setIdentityMVPMatrix();
        mBlurGlassAnimGLProgram.setIdentityMVPMatrix();
    }

    @Override
    public void setResultFBO(FBO resultFBO) {
        if(mMixScaleGLPorgram == null || mBlurGlassAnimGLProgram == null) return;
        mMixScaleGLPorgram.setResultFBO(resultFBO);
        mBlurGlassAnimGLProgram.setResultFBO(resultFBO);
    }

    public void updateMixUVLocation() {
        if(mMixScaleGLPorgram != null) mMixScaleGLPorgram.updateMixUVLocation();
    }

    public void setIsHighEndDevice(boolean is_high_end) {
        // Only the flag changes here. Neither child is set up or torn down, so a blur program that
        // was skipped at setup stays unprepared.
        IS_HIGH_END = is_high_end;
    }

    @Override
    public void onSwitchScreen() {
        // Both children are notified whatever the flag's value.
        if (mMixScaleGLPorgram != null) mMixScaleGLPorgram.onSwitchScreen();
        if (mBlurGlassAnimGLProgram != null) mBlurGlassAnimGLProgram.onSwitchScreen();
    }

}
