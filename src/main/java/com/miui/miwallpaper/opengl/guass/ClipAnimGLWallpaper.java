package com.miui.miwallpaper.opengl.guass;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the clip pass; it uses the base handles only.
 */
public class ClipAnimGLWallpaper extends AnimImageGLWallpaper {
    public ClipAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }
}
