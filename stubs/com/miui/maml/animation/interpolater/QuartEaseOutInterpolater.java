/*
 * Stand-in for the theme engine library's quartic ease-out interpolator (outside code, not
 * served): 1 - (1 - t)^4.
 */
package com.miui.maml.animation.interpolater;

import android.view.animation.Interpolator;

public class QuartEaseOutInterpolater implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float t = 1f - input;
        return 1f - t * t * t * t;
    }
}
