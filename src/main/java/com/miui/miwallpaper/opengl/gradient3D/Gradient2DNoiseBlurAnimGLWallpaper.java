/*
 * Looks up the handles of the 2D noise gradient pass: its octave and frequency, five colour
 * swatches, progress and pattern uniforms, next to those of the base wallpaper pass.
 */
package com.miui.miwallpaper.opengl.gradient3D;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the 2D noise gradient pass; each field holds the uniform of the same name.
 */
public class Gradient2DNoiseBlurAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uOctave;
    public int uFrequency;
    public int uColorSwatch1;
    public int uColorSwatch2;
    public int uColorSwatch3;
    public int uColorSwatch4;
    public int uColorSwatch5;
    public int uProgress;
    public int uPattern;

    public Gradient2DNoiseBlurAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        // The base handles are looked up first, then this pass's own.
        super.setupUniforms();
        uOctave = mProgram.getUniformHandle("uOctave");
        uFrequency = mProgram.getUniformHandle("uFrequency");
        // One handle per swatch colour, five in all, numbered 1 to 5 as in the uniform names.
        uColorSwatch1 = mProgram.getUniformHandle("uColorSwatch1");
        uColorSwatch2 = mProgram.getUniformHandle("uColorSwatch2");
        uColorSwatch3 = mProgram.getUniformHandle("uColorSwatch3");
        uColorSwatch4 = mProgram.getUniformHandle("uColorSwatch4");
        uColorSwatch5 = mProgram.getUniformHandle("uColorSwatch5");
        uProgress = mProgram.getUniformHandle("uProgress");
        uPattern = mProgram.getUniformHandle("uPattern");
    }
}
