/*
 * Holds the handles a blur program writes on each pass. These are the base handles of
 * AnimImageGLWallpaper plus five of its own, each looked up by the exact string the field is named
 * after.
 */
package com.miui.miwallpaper.opengl.guass;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the separable Gaussian blur pass; each field holds the uniform of the same name.
 */
public class GuassAnimGLWallpaper extends AnimImageGLWallpaper {
    public int in_imageWidth;
    public int in_imageHeight;
    public int sampleCount;
    public int in_blurOffset;
    public int in_blurWeight;

    public GuassAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        // The base lookup runs first, so inherited handles are filled before these five. Until
        // setupUniforms runs, every field here stays 0.
        super.setupUniforms();
        in_imageWidth = mProgram.getUniformHandle("in_imageWidth");
        in_imageHeight = mProgram.getUniformHandle("in_imageHeight");
        sampleCount = mProgram.getUniformHandle("sampleCount");
        in_blurOffset = mProgram.getUniformHandle("in_blurOffset");
        in_blurWeight = mProgram.getUniformHandle("in_blurWeight");
    }
}
