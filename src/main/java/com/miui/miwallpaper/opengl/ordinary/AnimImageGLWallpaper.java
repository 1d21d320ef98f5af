/*
 * Adds the shader uniforms that the animated wallpaper shaders need on top of the base GL
 * wallpaper. After the base class resolves its own handles, setupUniforms looks up eight more by
 * name on the same program. It stores them in public int fields, which drawing code reads when
 * uploading values.
 */
package com.miui.miwallpaper.opengl.ordinary;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ImageGLWallpaper;

public class AnimImageGLWallpaper extends ImageGLWallpaper {
    private static final String U_DARKEN = "uDarken";
    private static final String U_DARK_MODE = "uDarkMode";
    private static final String U_IS_NEED_REVERSE = "uIsNeedReverse";
    private static final String U_MVP_MATRIX = "uMVPMatrix";
    private static final String U_REVEAL = "uReveal";
    private static final String U_RESOLUTION = "uResolution";
    private static final String U_SCALE_CENTER = "uScaleCenter";
    private static final String U_SCALE_OFFSET = "uScaleOffset";
    /**
     * Uniform locations filled by setupUniforms. They hold no usable value before it runs, and a
     * name the shader lacks yields whatever getUniformHandle returns for it.
     */
    public int uDarkMode;
    public int uDarken;
    public int uIsNeedReverse;
    public int uMVPMatrix;
    public int uResolution;
    public int uReveal;
    public int uScaleCenter;
    public int uScaleOffset;

    public AnimImageGLWallpaper(ImageGLProgram glProgram) {
        super(glProgram);
    }

    @Override
    protected void setupUniforms() {
        // Runs first so the base class's uniforms are still resolved; the lookups below only add
        // to them.
        super.setupUniforms();
        uReveal = this.mProgram.getUniformHandle(U_REVEAL);
        uDarken = this.mProgram.getUniformHandle(U_DARKEN);
        uDarkMode = this.mProgram.getUniformHandle(U_DARK_MODE);
        uMVPMatrix = this.mProgram.getUniformHandle(U_MVP_MATRIX);
        uScaleOffset = this.mProgram.getUniformHandle(U_SCALE_OFFSET);
        uScaleCenter = this.mProgram.getUniformHandle(U_SCALE_CENTER);
        uResolution = this.mProgram.getUniformHandle(U_RESOLUTION);
        uIsNeedReverse = this.mProgram.getUniformHandle(U_IS_NEED_REVERSE);
    }
}
