/*
 * Animator base for glass programs. It keeps a frame counter that resets to mInterval, a volatile
 * flag other threads can read to learn whether a Folme animation is running, and the keyguard
 * service taken from the program's context.
 */
package com.miui.miwallpaper.opengl;

import android.app.KeyguardManager;
import android.content.Context;

import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

public abstract class GlassAnimatorProgram extends AnimatorProgram {
    protected KeyguardManager mKeyguardManager;
    protected final int mInterval = 2;
    protected final int HIGH_REFRESH_RATE = 120;
    protected int mFrame = mInterval;
    protected volatile boolean isFolmeAnimIsRuning = false;
    public final int mHashCode;

    public GlassAnimatorProgram(GlassAnimGLProgram program) {
        super(program);
        mKeyguardManager = (KeyguardManager) program.mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // The hash code is captured once, at construction, into a final field.
        mHashCode = this.hashCode();
    }

    @Override
    public void resetFrameCount() {
        // Returns the counter to mInterval (2), the same value it starts with.
        mFrame = mInterval;
    }

    @Override
    public boolean getIsFolmeAnimIsRuning() {
        return isFolmeAnimIsRuning;
    }
}
