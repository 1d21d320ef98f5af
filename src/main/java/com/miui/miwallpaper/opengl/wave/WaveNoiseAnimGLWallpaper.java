/*
 * Holds integer handles for the uniforms of one GL program, read through mProgram. setupUniforms
 * extends the base class's setup: it runs the inherited step first, then asks the program for
 * twelve handles by name and keeps each in a public field for drawing code to read. Until
 * setupUniforms has run, these fields hold Java's default 0.
 */
package com.miui.miwallpaper.opengl.wave;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the wave height-noise pass; each field holds the uniform of the same name.
 */
public class WaveNoiseAnimGLWallpaper extends AnimImageGLWallpaper {
    public int uLineArtifactFixer;
    public int uWaveRotation;
    public int uWaveNoiseOffset;
    public int uWaveNoiseZ;
    public int unStartFrequency;
    public int unFlow;
    public int unLacunarity;
    public int unFlowRate;
    public int unGain;
    public int unOctaves;
    public int uWaveDistort;
    public int uWaveDistortDens;

    public WaveNoiseAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        // The inherited setup runs before these lookups, so whatever the base class prepares is in
        // place first.
        super.setupUniforms();
        // The lookup uses only the string, so it must match the uniform's name in the program
        // exactly; the field name plays no part.
        uLineArtifactFixer = mProgram.getUniformHandle("uLineArtifactFixer");
        uWaveRotation = mProgram.getUniformHandle("uWaveRotation");
        uWaveNoiseOffset = mProgram.getUniformHandle("uWaveNoiseOffset");
        uWaveNoiseZ = mProgram.getUniformHandle("uWaveNoiseZ");
        unStartFrequency = mProgram.getUniformHandle("unStartFrequency");
        unFlow = mProgram.getUniformHandle("unFlow");
        unLacunarity = mProgram.getUniformHandle("unLacunarity");
        unFlowRate = mProgram.getUniformHandle("unFlowRate");
        unGain = mProgram.getUniformHandle("unGain");
        unOctaves = mProgram.getUniformHandle("unOctaves");
        uWaveDistort = mProgram.getUniformHandle("uWaveDistort");
        uWaveDistortDens = mProgram.getUniformHandle("uWaveDistortDens");
    }
}
