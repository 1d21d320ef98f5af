/*
 * Rain animator that keeps the parent glass animator's behaviour, passing both start calls
 * straight through, and reports effect type 8; it also keeps a typed reference to the rain GL
 * program it was built with.
 */
package com.miui.miwallpaper.opengl.rain;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

public class RainAnimatorProgram extends GlassAnimatorProgram {

    private final RainAnimGLProgram mRainAnimGLProgram;

    public RainAnimatorProgram(RainAnimGLProgram myAnimGLProgram) {
        super(myAnimGLProgram);
        mRainAnimGLProgram = myAnimGLProgram;

    }


    @Override
    public void startGlassAnim() {
        super.startGlassAnim();
    }

    @Override
    public void startSameEffectLinkAnim() {
        super.startSameEffectLinkAnim();
    }

    @Override
    public int getEffectType() {
        return 8;
    }

}
