package com.miui.miwallpaper.wallpaperservice.service;

public interface UpdateAnimationCallback {
    void onUpdateWallpaper(String action, int wallpaperFlag);

    void onUpdateBlurAnim(float blur);

    void onUpdateAlphaAnim(float alpha);

    void onUpdateBlendAnim(float blend);
}
