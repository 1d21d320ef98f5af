package com.miui.miwallpaper.opengl.guass;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the downsampling pass; each field holds the uniform of the same name.
 */
public class DownSamplingAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uScale;

    public DownSamplingAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        uScale = mProgram.getUniformHandle("uScale");
    }
}
