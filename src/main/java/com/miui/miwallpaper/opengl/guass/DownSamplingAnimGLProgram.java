/*
 * Runs a down-sampling shader pass over a texture, with the same draw sequence as
 * ClipAnimGLProgram plus two extra uniforms: a scale set through setScale, and a resolution. The
 * resolution is the FBO size when an FBO is set, and the screen size otherwise. Unlike the clip
 * pass, commonDraw does not set the viewport itself. getImageGLWallpaper must run before
 * commonDraw, because commonDraw reads uniform locations from the object it creates.
 */
package com.miui.miwallpaper.opengl.guass;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class DownSamplingAnimGLProgram extends GlassAnimGLProgram {

    private FBO mFBO1;
    private DownSamplingAnimGLWallpaper mDownSamplingAnimGLWallpaper;
    private float mScale;
    private boolean isNeedReverse = true;

    public DownSamplingAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mDownSamplingAnimGLWallpaper = new DownSamplingAnimGLWallpaper(this);
        return mDownSamplingAnimGLWallpaper;
    }

    public void setFBO(FBO fbo) {
        mFBO1 = fbo;
    }

    /**
     * mScale stays 0 until set, and is uploaded as uScale on every draw.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    protected int getVertexShader() {
        // Fixed shader resources, with no clamp-border variant.
        return R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.down;
    }

    @Override
    protected Bitmap getBitmap(boolean key) {
        return mBitmap;
    }

    protected void setNeedReverse(boolean state) {
        isNeedReverse = state;
    }

    @Override
    public void commonDraw(boolean isBindFBO, int textureID, boolean isLeftBitmap) {
        useCreateGLProgram();
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glUniformMatrix4fv(mDownSamplingAnimGLWallpaper.uMVPMatrix, 1, false, mMVPMatrix, 0);
        // A non-positive scale falls back to 1, as in ClipAnimGLProgram.
        GLES30.glUniform4f(mDownSamplingAnimGLWallpaper.uScaleOffset, mScaleX <= 0 ? 1.0f : mScaleX, (!(mScaleY <= 0) ? mScaleY : 1.0f), mTranslateX, mTranslateY);
        GLES30.glUniform1f(mDownSamplingAnimGLWallpaper.uScale, mScale);
        // The FBO size is used whenever an FBO is set, even when isBindFBO is false and the draw
        // goes to the current target.
        if (mFBO1 != null) {
            GLES30.glUniform2f(mDownSamplingAnimGLWallpaper.uResolution, mFBO1.getWidth(), mFBO1.getHeight());
        } else {
            GLES30.glUniform2f(mDownSamplingAnimGLWallpaper.uResolution, mScreenSize.width(), mScreenSize.height());
        }

        useTexture(textureID, false);
        // Here the reverse flag depends on isBindFBO and isNeedReverse. It is set even when mFBO1
        // is null and the draw goes to the current target.
        if (isBindFBO && isNeedReverse) {
            GLES30.glUniform1i(mDownSamplingAnimGLWallpaper.uIsNeedReverse, 1);
        } else {
            GLES30.glUniform1i(mDownSamplingAnimGLWallpaper.uIsNeedReverse, 0);
        }

        // The FBO is bound only around draw(), so the uniform and texture setup above happens with
        // the previous target still bound.
        if (isBindFBO && mFBO1 != null) {
            mFBO1.bind();
        }
        draw();
        if (isBindFBO && mFBO1 != null) {
            mFBO1.unbind();
        }
    }

    @Override
    public int getFBOTexture() {
        // Returns 0 when no FBO has been set.
        if (mFBO1 != null) {
            return mFBO1.getFboTexture();
        }
        return 0;
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        // Also releases the FBO given through setFBO.
        if (mFBO1 != null) {
            mFBO1.destroy();
        }
    }
}
