package com.miui.miwallpaper.wallpaperservice.service;

public interface KeyguardEngineService {
    void setAlphaCallback(AlphaCallback alphaCallback);
    boolean needShowKeyguardWhenCreate();
}
