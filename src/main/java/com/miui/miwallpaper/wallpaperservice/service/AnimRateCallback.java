/*
 * A single callback that is notified with the new integer rate of the home animation.
 */
package com.miui.miwallpaper.wallpaperservice.service;

public interface AnimRateCallback {
    void onHomeAnimRateChange(int animRate);
}
