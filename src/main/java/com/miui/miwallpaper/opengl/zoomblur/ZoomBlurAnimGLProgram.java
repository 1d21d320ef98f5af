/*
 * Subclass of the glass animation GL program whose bitmap ignores the preview flag:
 * onSurfaceCreated stores the given bitmap in mBitmap, and getBitmap returns that same object.
 */
package com.miui.miwallpaper.opengl.zoomblur;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;

public class ZoomBlurAnimGLProgram extends GlassAnimGLProgram {

    public ZoomBlurAnimGLProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isPreview) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap initBitmap) {
        mBitmap = initBitmap;
    }
}
