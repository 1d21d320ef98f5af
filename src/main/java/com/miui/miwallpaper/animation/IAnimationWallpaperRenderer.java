/*
 * Contract for renderers that animate wallpaper blur and blend: callers register a callback, then
 * start, drive, cancel or reset the animation and ask whether one is running.
 */
package com.miui.miwallpaper.animation;

import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;

public interface IAnimationWallpaperRenderer {

    void setAnimalCallback(UpdateAnimationCallback callback);

    void setWallpaperUpdate(boolean isUpdate);

    void finish();

    void startAnim(int unlockType);

    void updateAnim(float offset);

    void cancelAnim();

    /**
     * Defaults to doing nothing, so implementers without resettable state need not override it.
     */
    default void resetAnimParams() {}

    boolean getIsDoingAnim();

    void setRatioValue(float value);

}
