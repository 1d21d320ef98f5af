/*
 * Subclasses GlassAnimatorProgram for a GradualDepthBlurShaderProgram, keeping a typed reference
 * to it, and reports effect type 5 to callers of getEffectType.
 */
package com.miui.miwallpaper.opengl.depth;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

public class GradualDepthBlurShaderAnimatorProgram extends GlassAnimatorProgram {
    private final GradualDepthBlurShaderProgram mGradualDepthBlurShaderProgram;

    public GradualDepthBlurShaderAnimatorProgram(GradualDepthBlurShaderProgram program) {
        super(program);
        mGradualDepthBlurShaderProgram = program;
    }

    @Override
    public int getEffectType() {
        return 5;
    }
}
