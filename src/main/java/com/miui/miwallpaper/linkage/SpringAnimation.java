package com.miui.miwallpaper.linkage;

import androidx.annotation.NonNull;

/**
 * A spring between two frames of the linkage video, read with Gson.
 */
public class SpringAnimation extends Animation {

    private float damping;
    private float response;

    public float getDamping() {
        return damping;
    }

    public float getResponse() {
        return response;
    }

    @NonNull
    @Override
    public String toString() {
        return "SpringAnimation{damping=" + damping + ", response=" + response + '}';
    }
}
