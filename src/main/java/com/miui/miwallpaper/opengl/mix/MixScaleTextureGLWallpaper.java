/*
 * Holds the uniform handles of the program that blends the keyguard and desktop images. These are
 * the base handles plus eight more, each fetched from the wrapped program with the string that
 * matches the field's name.
 */
package com.miui.miwallpaper.opengl.mix;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the keyguard and desktop mix program; each field holds the uniform of the same name.
 */
public class MixScaleTextureGLWallpaper extends AnimImageGLWallpaper {
    public int uMixFactor;
    public int uScale;
    /**
     * The keyguard and desktop UV scales are looked up as separate X and Y handles, one per axis,
     * rather than as a single pair.
     */
    public int uKeyguardUVScaleX;
    public int uKeyguardUVScaleY;
    public int uDesktopUVScaleX;
    public int uDesktopUVScaleY;
    public int uIsNeedReverseUV;
    public int uDstTex;

    public MixScaleTextureGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        // Inherited handles are looked up before these. A draw that reads any field here before
        // setupUniforms has run gets 0, the Java default for an int field.
        super.setupUniforms();
        uMixFactor = mProgram.getUniformHandle("uMixFactor");
        uScale = mProgram.getUniformHandle("uScale");
        uKeyguardUVScaleX = mProgram.getUniformHandle("uKeyguardUVScaleX");
        uKeyguardUVScaleY = mProgram.getUniformHandle("uKeyguardUVScaleY");
        uDesktopUVScaleX = mProgram.getUniformHandle("uDesktopUVScaleX");
        uDesktopUVScaleY = mProgram.getUniformHandle("uDesktopUVScaleY");
        uIsNeedReverseUV = mProgram.getUniformHandle("uIsNeedReverseUV");
        uDstTex = mProgram.getUniformHandle("uDstTex");
    }
}
