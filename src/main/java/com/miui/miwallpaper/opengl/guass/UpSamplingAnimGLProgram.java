/*
 * Renders the upsampling pass with the up fragment shader, drawing into a screen-sized FBO it owns
 * when isUniform is set. The FBO is destroyed and rebuilt on every surface creation and size
 * change. getFBOTexture returns its texture, or 0 when there is none. The reverse, isNeedAddSaturn
 * and shadow values are held in fields set by the setters and uploaded as uniforms on each
 * commonDraw.
 */
package com.miui.miwallpaper.opengl.guass;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class UpSamplingAnimGLProgram extends GlassAnimGLProgram {

    private  FBO mFBO1;
    private UpSamplingAnimGLWallpaper mUpSamplingAnimGLWallpaper;
    private boolean mIsNeedReverse;
    private float mShadowRatio;
    private final float kNoiseCoeff = 0.0045f;
    private boolean mIsNeedAddSaturn = true;

    public UpSamplingAnimGLProgram(Context mContext) {
        super(mContext);
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mUpSamplingAnimGLWallpaper = new UpSamplingAnimGLWallpaper(this);
        return mUpSamplingAnimGLWallpaper;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        if (mFBO1 != null) {
            mFBO1.destroy();
        }

        mFBO1 = new FBO(mScreenSize.width(), mScreenSize.height(), false);
        // The noise coefficient is uploaded only here, not on each draw. Its location comes from
        // the object made in getImageGLWallpaper, so that method must already have run.
        GLES30.glUniform1f(mUpSamplingAnimGLWallpaper.uNoiseCoeff, kNoiseCoeff);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mFBO1 != null) {
            mFBO1.destroy();
        }

        mFBO1 = new FBO(width, height, false);
    }

    @Override
    protected Bitmap getBitmap(boolean isRGB) {
        return mBitmap;
    }


    @Override
    protected int getVertexShader() {
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.up;
    }

    @Override
    public void commonDraw(boolean isUniform, int texId, boolean isBlur) {
        useCreateGLProgram();
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glUniformMatrix4fv(mUpSamplingAnimGLWallpaper.uMVPMatrix, 1, false, mMVPMatrix, 0);
        // Scale factors of zero or below fall back to 1, while the translation passes through
        // unchanged.
        GLES30.glUniform4f(mUpSamplingAnimGLWallpaper.uScaleOffset,
                mScaleX <= 0? 1: mScaleX, mScaleY<=0? 1:mScaleY, mTranslateX, mTranslateY);

        if (mFBO1 != null) {
            GLES30.glUniform2f(mUpSamplingAnimGLWallpaper.uResolution, mFBO1.getWidth(), mFBO1.getHeight());
        } else {
            GLES30.glUniform2f(mUpSamplingAnimGLWallpaper.uResolution, mScreenSize.width(), mScreenSize.height());
        }

        // The viewport uses mScreenSize, not the FBO's size.
        GLES30.glViewport(0,0,
                mScreenSize.width(), mScreenSize.height());
        // Reversal needs both the stored flag and an isUniform draw.
        GLES30.glUniform1i(mUpSamplingAnimGLWallpaper.uIsNeedReverse, (mIsNeedReverse && isUniform) ? 1 : 0);
        GLES30.glUniform1i(mUpSamplingAnimGLWallpaper.isNeedAddSaturn, mIsNeedAddSaturn ? 1 : 0);
        GLES30.glUniform1f(mUpSamplingAnimGLWallpaper.uShadowRatio, mShadowRatio);
        useTexture(texId, isBlur);

        // Output goes to mFBO1 only on isUniform calls; otherwise it lands in the currently bound
        // framebuffer.
        if (isUniform && mFBO1 != null) {
            mFBO1.bind();
        }
        draw();
        if (isUniform && mFBO1 != null) {
            mFBO1.unbind();
        }
    }

    @Override
    public int getFBOTexture() {
        return mFBO1!=null? mFBO1.getFboTexture() : 0;
    }

    public void setIsNeedReverse(boolean isNeedReverse) {
        mIsNeedReverse = isNeedReverse;
    }

    public boolean isNeedReverse() {
        return mIsNeedReverse;
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        if (mFBO1 != null) {
            mFBO1.destroy();
        }
    }


    public void setIsNeedAddSaturn(boolean isNeedAddSaturn) {
        mIsNeedAddSaturn = isNeedAddSaturn;
    }

    public void setShadowRatio(float ratio) {
        mShadowRatio = ratio;
    }
}
