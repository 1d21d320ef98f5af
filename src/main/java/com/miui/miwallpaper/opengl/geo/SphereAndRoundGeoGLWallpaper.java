package com.miui.miwallpaper.opengl.geo;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the geometry glass program; each field holds the uniform of the same name.
 */
public class SphereAndRoundGeoGLWallpaper extends AnimImageGLWallpaper {
    public int uSphere;
    public int uRound;
    public int uGeoIOR;

    public SphereAndRoundGeoGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        uSphere = mProgram.getUniformHandle("uSphere");
        uRound = mProgram.getUniformHandle("uRound");
        uGeoIOR = mProgram.getUniformHandle("uGeoIOR");
    }
}
