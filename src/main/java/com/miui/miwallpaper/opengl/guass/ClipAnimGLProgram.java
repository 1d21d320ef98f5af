/*
 * Draws a texture through a clip shader pass, either to the current target or into an FBO whose
 * texture a later pass can read through getFBOTexture. commonDraw activates the program, clears,
 * uploads the MVP matrix and the scale/offset, sets the viewport to the screen size, binds the
 * texture and sets the reverse flag, then draws between the FBO bind and unbind.
 * getImageGLWallpaper must run before commonDraw, because commonDraw reads uniform locations from
 * the object it creates.
 */
package com.miui.miwallpaper.opengl.guass;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class ClipAnimGLProgram extends GlassAnimGLProgram {

    private FBO mFBO1;
    private ClipAnimGLWallpaper mClipAnimGLWallpaper;
    private boolean isNeedReverse = true;

    public ClipAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        // Each call replaces the wallpaper object whose uniform locations commonDraw uses.
        mClipAnimGLWallpaper = new ClipAnimGLWallpaper(this);
        return mClipAnimGLWallpaper;
    }

    public void setFBO(FBO fbo) {
        mFBO1 = fbo;
    }

    @Override
    protected int getVertexShader() {
        // getNowShaderResourceID chooses between the plain resource and the clamp-border resource.
        return getNowShaderResourceID(mContext, R.raw.vertex_shader, R.raw.vertex_clamp_border);
    }

    @Override
    protected int getFragmentShader() {
        return getNowShaderResourceID(mContext, R.raw.clip, R.raw.clip_clamp_border);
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
        GLES30.glUniformMatrix4fv(mClipAnimGLWallpaper.uMVPMatrix, 1, false, mMVPMatrix, 0);
        // A non-positive scale falls back to 1. For example, mScaleX 0 and mScaleY 1.2 upload (1,
        // 1.2, tx, ty), while the translation is uploaded unchanged.
        GLES30.glUniform4f(mClipAnimGLWallpaper.uScaleOffset, mScaleX <= 0 ? 1.0f : mScaleX, (!(mScaleY <= 0) ? mScaleY : 1.0f), mTranslateX, mTranslateY);
        GLES30.glViewport(0, 0, mScreenSize.width(), mScreenSize.height());
        useTexture(textureID, false);
        // The reverse flag is 1 only for FBO draws while isNeedReverse is true (the default), and
        // is 0 for direct draws.
        if (isBindFBO && isNeedReverse) {
            GLES30.glUniform1i(mClipAnimGLWallpaper.uIsNeedReverse, 1);
        } else {
            GLES30.glUniform1i(mClipAnimGLWallpaper.uIsNeedReverse, 0);
        }
        // If isBindFBO is true but no FBO has been set, the draw goes to whatever target is
        // currently bound.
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

    public void setIsNeedReverse(boolean state) {
        isNeedReverse = state;
    }
}
