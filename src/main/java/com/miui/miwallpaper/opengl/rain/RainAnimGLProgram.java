/*
 * Rain variant of the glass GL program: onSurfaceCreated only stores the given bitmap, and
 * getBitmap returns that stored bitmap whatever the pad flag is.
 */
package com.miui.miwallpaper.opengl.rain;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;

public class RainAnimGLProgram extends GlassAnimGLProgram {
    public RainAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isPad) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
