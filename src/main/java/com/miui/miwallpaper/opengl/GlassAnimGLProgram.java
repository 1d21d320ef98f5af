/*
 * Base for glass-effect GL programs, built on AnimImageGLProgram. It adds two texture upload
 * helpers, a progress value and a resource choice that depends on the running package. Subclasses
 * supply source images through getBitmap(depth). Both loadTexture variants return a GL texture
 * name, or 0 when no texture could be made.
 */
package com.miui.miwallpaper.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram;

public abstract class GlassAnimGLProgram extends AnimImageGLProgram {

    protected final String TAG = this.getClass().getSimpleName();
    protected final int normalizationWidth = 1080;
    protected final int normalizationHeight = 2400;
    protected float mReveal = -1.0f;
    /**
     * Starts at 0 and is what getIORProgress reports.
     */
    protected float mProgress = 0f;

    public GlassAnimGLProgram(Context context) {
        super(context);
    }

    /**
     * Decodes a drawable resource and uploads it using the filter and wrap modes from config, plus
     * a full mipmap chain. It returns 0 when GL gives no name or when decoding fails, and in the
     * second case it deletes the name it made.
     */
    public int loadTexture(Context context, int resourceId, TextureConfig config) {
        final int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);

        // glGenTextures signals failure by leaving the name at 0.
        if (textureHandles[0] == 0) {
            return 0;
        }
        // 使用未缩放的方法读取位图
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the resource's own pixel size, so the texture matches
        // the image file instead of a scaled copy.
        options.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        // Decoding returned nothing, so the generated name is deleted to avoid leaving an empty
        // texture behind.
        if (bitmap == null) {
            GLES20.glDeleteTextures(1, textureHandles, 0);
            return 0;
        }
        // 缓存到OpenGL中
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
        // 设置filtering,最小过滤
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, config.TEXTURE_MIN_FILTER);
        // 设置filtering,最大过滤
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, config.TEXTURE_MAG_FILTER);
        // 设置wrap,水平wrap
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, config.TEXTURE_WRAP_S);
        // 设置wrap,竖直wrap
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, config.TEXTURE_WRAP_T);
        // 加载位图数据到纹理
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // 加载完毕后回收
        bitmap.recycle();
        // 生成MIP贴图
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        // The decoded bitmap was recycled above because texImage2D had already copied its pixels
        // into GL. The new texture is still bound to GL_TEXTURE_2D when this returns.
        return textureHandles[0];
    }

    /**
     * Uses linear filtering and clamp-to-edge with no mipmaps, and leaves the caller's bitmap
     * unrecycled. It needs a non-null bitmap and returns 0 if that bitmap has already been
     * recycled.
     */
    public int loadTexture(final Bitmap bitmap) {
        final int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);

        // Both failure cases go through glDeleteTextures; GL ignores a name of 0 in the delete
        // call, so a failed generation needs no separate branch.
        if (textureHandles[0] == 0 || bitmap.isRecycled()) {
            GLES20.glDeleteTextures(1, textureHandles, 0);
            return 0;
        }
        // 缓存到OpenGL中
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
        // 设置filtering,最小过滤
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // 设置filtering,最大过滤
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 设置wrap,水平wrap
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 设置wrap,竖直wrap
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // 加载位图数据到纹理
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textureHandles[0];
    }

    protected abstract Bitmap getBitmap(boolean depth);

    public float getIORProgress() {
        return mProgress;
    }

    /**
     * Returns resourceId only when the context's package name equals the string tested here; every
     * other package gets preInt.
     */
    public int getNowShaderResourceID(Context context, int resourceId, int preInt) {
        String packageName = context.getPackageName();
        if (packageName.equals("com.miui.miwallpaper")) {
            return resourceId;
        } else {
            return preInt;
        }
    }
}
