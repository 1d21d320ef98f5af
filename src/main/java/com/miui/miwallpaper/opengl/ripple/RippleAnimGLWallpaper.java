/*
 * Holds the uniform handles of the ripple program. These are the base handles plus nine of its
 * own, each found by passing the field's own name as the lookup string to the wrapped program.
 */
package com.miui.miwallpaper.opengl.ripple;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;

/**
 * Uniform handles of the water ripple program; each field holds the uniform of the same name.
 */
public class RippleAnimGLWallpaper extends AnimImageGLWallpaper {
    /**
     * The underscore-joined names are kept exactly as spelled, because a uniform lookup only
     * succeeds when the string matches the shader's uniform name character for character.
     */
    public int uLodThres_Fac_Shadow_Highlight;
    public int uGlassScale_uInnerProgress_uTime;
    public int uRipplePosRadius1_uIOR;
    public int uRipplePosRadius2_uNormalScale;
    public int uRipplePosRadius3;
    public int uDepthTex;
    public int uNormalTex;
    public int uFbmTex;
    public int uSmoothstepTex;

    public RippleAnimGLWallpaper(ImageGLProgram program) {
        super(program);
    }

    @Override
    protected void setupUniforms() {
        // The base setup runs before these lookups, so inherited handles are set first. All nine
        // fields below remain 0 until this method has been called.
        super.setupUniforms();
        uLodThres_Fac_Shadow_Highlight = mProgram.getUniformHandle("uLodThres_Fac_Shadow_Highlight");
        uGlassScale_uInnerProgress_uTime = mProgram.getUniformHandle("uGlassScale_uInnerProgress_uTime");
        uRipplePosRadius1_uIOR = mProgram.getUniformHandle("uRipplePosRadius1_uIOR");
        uRipplePosRadius2_uNormalScale = mProgram.getUniformHandle("uRipplePosRadius2_uNormalScale");
        uRipplePosRadius3 = mProgram.getUniformHandle("uRipplePosRadius3");
        uDepthTex = mProgram.getUniformHandle("uDepthTex");
        uNormalTex = mProgram.getUniformHandle("uNormalTex");
        uFbmTex = mProgram.getUniformHandle("uFbmTex");
        uSmoothstepTex = mProgram.getUniformHandle("uSmoothstepTex");
    }
}
