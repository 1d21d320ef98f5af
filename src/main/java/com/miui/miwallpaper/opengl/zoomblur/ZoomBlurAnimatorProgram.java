/*
 * Animator for the zoom blur GL program; it reports effect type 3 and starts the glass animation
 * just as its superclass does.
 */
package com.miui.miwallpaper.opengl.zoomblur;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

public class ZoomBlurAnimatorProgram extends GlassAnimatorProgram {

    public ZoomBlurAnimatorProgram(ZoomBlurAnimGLProgram zoomBlurAnimGLProgram) {
        super(zoomBlurAnimGLProgram);
    }

    @Override
    public void startGlassAnim() {
        super.startGlassAnim();
    }

    @Override
    public int getEffectType() {
        return 3;
    }
}
