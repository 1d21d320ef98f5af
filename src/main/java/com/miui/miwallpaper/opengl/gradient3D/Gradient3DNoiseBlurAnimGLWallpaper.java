package com.miui.miwallpaper.opengl.gradient3D;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the 3D noise gradient pass; each field holds the uniform of the same name.
 */
public class Gradient3DNoiseBlurAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uOctave;
    public int uFrequency;
    public int uProgress;
    public int uPattern;

    public Gradient3DNoiseBlurAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        uOctave = mProgram.getUniformHandle("uOctave");
        uFrequency = mProgram.getUniformHandle("uFrequency");
        uProgress = mProgram.getUniformHandle("uProgress");
        uPattern = mProgram.getUniformHandle("uPattern");
    }
}
