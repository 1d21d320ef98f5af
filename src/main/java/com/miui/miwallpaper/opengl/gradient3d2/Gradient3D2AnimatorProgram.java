/*
 * Animator that adds nothing to GlassAnimatorProgram except reporting effect type 9.
 */
package com.miui.miwallpaper.opengl.gradient3d2;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

public class Gradient3D2AnimatorProgram extends GlassAnimatorProgram {
    public Gradient3D2AnimatorProgram(Gradient3D2AnimGLProgram gl) {
        super(gl);
    }

    @Override
    public int getEffectType() {
        return 9;
    }
}
