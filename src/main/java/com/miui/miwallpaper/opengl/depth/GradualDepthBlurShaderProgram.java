/*
 * Keeps the bitmap given to onSurfaceCreated, without calling the parent's version, and returns it
 * from getBitmap whatever useDepth says. setAssistTexture separately stores a depth bitmap.
 */
package com.miui.miwallpaper.opengl.depth;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;

public class GradualDepthBlurShaderProgram extends GlassAnimGLProgram {
    public GradualDepthBlurShaderProgram(Context ctx) {
        super(ctx);
    }

    private Bitmap mDepthBitmap;

    @Override
    protected Bitmap getBitmap(boolean useDepth) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setAssistTexture(Bitmap depth) {
        mDepthBitmap = depth;
    }
}
