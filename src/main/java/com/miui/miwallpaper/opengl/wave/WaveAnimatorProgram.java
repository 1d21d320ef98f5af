/*
 * Animator bound to the wave GL program: it hands that program to the glass animator base and
 * reports effect type 7.
 */
package com.miui.miwallpaper.opengl.wave;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

public class WaveAnimatorProgram extends GlassAnimatorProgram {

    private final WaveAnimGLProgram mWaveAnimGLProgram;

    public WaveAnimatorProgram(WaveAnimGLProgram waveAnimGLProgram) {
        super(waveAnimGLProgram);
        mWaveAnimGLProgram = waveAnimGLProgram;
    }


    @Override
    public int getEffectType() {
        return 7;
    }


}
