package com.miui.miwallpaper.opengl.guass;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the upsampling pass; each field holds the uniform of the same name.
 */
public class UpSamplingAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uNoiseCoeff;
    public int isNeedAddSaturn;
    public int uShadowRatio;

    public UpSamplingAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        uNoiseCoeff = mProgram.getUniformHandle("uNoiseCoeff");
        isNeedAddSaturn = mProgram.getUniformHandle("isNeedAddSaturn");
        uShadowRatio = mProgram.getUniformHandle("uShadowRatio");
    }
}
