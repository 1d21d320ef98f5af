package com.miui.miwallpaper.opengl.wave;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the final wave pass; it uses the base handles only.
 */
public class WaveFinalAnimGLWallpaper extends AnimImageGLWallpaper {
    public WaveFinalAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }
}
