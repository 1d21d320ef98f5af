/*
 * Receives alpha values from two separate update paths and reports the current alpha back.
 */
package com.miui.miwallpaper.wallpaperservice.service;

public interface AlphaCallback {
    void updateAlphaBySC(float alpha);

    void updateAlphaByWindowParam(float alpha);

    float getAlpha();
}
