/*
 * Extends the animated GL wallpaper with the glass shader's extra uniforms. It looks up each
 * uniform's handle on the program and keeps it in a protected int field that subclasses can read.
 */
package com.miui.miwallpaper.opengl.moru;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

public class MoruGlassImageGLWallpaper extends AnimImageGLWallpaper {
    protected static final String U_DISPLACEMENT = "uDisplacement";
    protected static final String U_LIGHT = "uLight";
    protected static final String U_NORMAL_TEX = "normalTex";
    protected static final String U_NORMAL_OFFSET = "uNormalOffsetXY";
    protected static final String U_NORMAL_SCALE_THICK_DIS = "uNormalScaleXYThickDis";
    protected static final String U_ASP_IOR_LIGHT_SHADOW = "uAspIORLightShadow";
    protected static final String U_DARKNESS = "uDarkness";
    protected static final String U_SURFACE_RATIO = "uSurfaceRatio";

    protected int uDisplacement;
    protected int uLight;
    protected int uNormalScaleXYThickDis;
    protected int uNormalOffsetXY;
    protected int uAspIORLightShadow;
    protected int normalTex;
    protected int uDarkness;
    protected int uSurfaceRatio;
    protected int uSaturnContrast;
    protected int uProgress;
    protected int uNormalMask;
    protected int uSaturnProgress;

    public MoruGlassImageGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        super.setupUniforms();
        uDisplacement = mProgram.getUniformHandle(U_DISPLACEMENT);
        uLight = mProgram.getUniformHandle(U_LIGHT);
        uNormalScaleXYThickDis = mProgram.getUniformHandle(U_NORMAL_SCALE_THICK_DIS);
        uNormalOffsetXY = mProgram.getUniformHandle(U_NORMAL_OFFSET);
        uAspIORLightShadow = mProgram.getUniformHandle(U_ASP_IOR_LIGHT_SHADOW);
        normalTex = mProgram.getUniformHandle(U_NORMAL_TEX);
        uDarkness = mProgram.getUniformHandle(U_DARKNESS);
        uSurfaceRatio = mProgram.getUniformHandle(U_SURFACE_RATIO);
        // These four names are written inline rather than as constants. uNormalMask holds the
        // handle of the uniform named "normalMaskTex", not one matching the field's name.
        uSaturnContrast = mProgram.getUniformHandle("uSaturnContrast");
        uProgress = mProgram.getUniformHandle("uProgress");
        uNormalMask = mProgram.getUniformHandle("normalMaskTex");
        uSaturnProgress = mProgram.getUniformHandle("uSaturnProgress");
    }
}
