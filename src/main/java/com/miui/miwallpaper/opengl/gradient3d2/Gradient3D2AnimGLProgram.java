/*
 * GL program that only stores the surface bitmap and returns it for either state, skipping the
 * superclass's surface setup.
 */
package com.miui.miwallpaper.opengl.gradient3d2;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;

public class Gradient3D2AnimGLProgram extends GlassAnimGLProgram {
    public Gradient3D2AnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isStartState) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
