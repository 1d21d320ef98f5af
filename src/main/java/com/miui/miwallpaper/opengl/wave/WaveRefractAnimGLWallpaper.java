/*
 * Holds integer handles for the uniforms of another GL program, read through mProgram.
 * setupUniforms runs the base class's setup first, then fetches eight handles by name into public
 * fields that drawing code reads. Until setupUniforms has run, the fields hold Java's default 0.
 */
package com.miui.miwallpaper.opengl.wave;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the wave refraction pass; each field holds the uniform of the same name.
 */
public class WaveRefractAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uFlatten;
    public int uInnerProgress;
    public int uReflectStrength;
    public int uRefractDist;
    public int uRefractHOffset;
    public int uLightStrength;
    public int uLightRotation;
    public int uNoiseTex;

    public WaveRefractAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        // Only the string decides which uniform is fetched, so it must match the program's uniform
        // name exactly.
        uFlatten = mProgram.getUniformHandle("uFlatten");
        uInnerProgress = mProgram.getUniformHandle("uInnerProgress");
        uReflectStrength = mProgram.getUniformHandle("uReflectStrength");
        uRefractDist = mProgram.getUniformHandle("uRefractDist");
        uRefractHOffset = mProgram.getUniformHandle("uRefractHOffset");
        uLightStrength = mProgram.getUniformHandle("uLightStrength");
        uLightRotation = mProgram.getUniformHandle("uLightRotation");
        uNoiseTex = mProgram.getUniformHandle("uNoiseTex");
    }
}
