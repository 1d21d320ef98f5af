package com.miui.miwallpaper.opengl.geo;

import android.content.Context;
import android.graphics.Rect;

/**
 * The left-hand glass of the geometry effect, the mirror of RSphereAndRoundGeo: its shapes sit on
 * the left and travel up. It draws over the right-hand glass's result, which already fills the
 * screen, so its quad keeps the identity fit, and it draws to the target or the result FBO it is
 * given.
 */
public class LSphereAndRoundGeo extends RSphereAndRoundGeo {

    public LSphereAndRoundGeo(Context context) {
        super(context, 0.32f, -1f, false);
    }

    @Override
    public void updateMVPMatrix(int width, int height, Rect bitmapRect) {
        setIdentityMVPMatrix();
    }
}
