/*
 * Passes the VideoAnimatorProgram startAnim and resetAnim calls on to startGlassAnim and
 * resetGlassAnim. Both are empty here, so only a subclass that overrides them does anything.
 */
package com.miui.miwallpaper.animation;

import com.miui.miwallpaper.container.video.FastPlayerImpl;

public class GlassVideoAnimatorProgram extends VideoAnimatorProgram {

    public GlassVideoAnimatorProgram(FastPlayerImpl fastPlayer) {
        super(fastPlayer);
    }

    @Override
    public void startAnim() {
        startGlassAnim();
    }

    @Override
    public void resetAnim() {
        resetGlassAnim();
    }

    public void startGlassAnim() {
    }

    public void resetGlassAnim() {
    }

}
