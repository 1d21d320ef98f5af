package com.miui.miwallpaper.utils;

import android.app.WallpaperManager;
import android.content.Context;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.container.videodepth.PresetDepthUtil;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;

/**
 * Effect ids are effectType * 10000 + shaderId. Types: 0 none, 1 moru glass, 2 depth, 3 blur
 * glass, 4 rect glass (video), 5 gradual depth blur, 6 geometry, 7 wave / ripple, 8 rain,
 * 9 gradient, 10 video depth.
 */
public class EffectUtils {
    private static final int EFFECT_TYPE_UNIT = 10000;
    /** Video depth (type 10, shader 0), the effect of the preset depth video. */
    private static final int VIDEO_DEPTH_EFFECT_ID = 100000;

    public static int getEffectTypeByEffectId(int effectId) {
        return effectId / EFFECT_TYPE_UNIT;
    }

    public static int getShaderIdByEffectId(int effectId) {
        return effectId % EFFECT_TYPE_UNIT;
    }

    /**
     * The default wallpaper has the video depth effect when it is the preset depth video, and no
     * effect otherwise.
     */
    public static int getDefaultEffectId() {
        return "video".equals(WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE)
                && PresetDepthUtil.getDefaultVideo() != null ? VIDEO_DEPTH_EFFECT_ID : 0;
    }

    /**
     * -1 stands for "no effect given".
     */
    public static boolean checkEffectId(int effectId) {
        return effectId >= 0;
    }

    /**
     * No effect always matches; another effect matches when the wallpaper type can render it,
     * whichever package set the wallpaper.
     */
    public static boolean checkEffectMatched(int effectId, String type, String pendingPackage) {
        if (effectId == 0) {
            return true;
        }
        int effectType = getEffectTypeByEffectId(effectId);
        type = WallpaperTypeUtils.convertWallpaperType(type);
        if (isEffectImageType(type)) {
            return effectType >= 1 && effectType <= 9 && effectType != 4;
        }
        if (WallpaperTypeUtils.isVideoType(type) || WallpaperTypeUtils.isSensorType(type)) {
            return effectType == 1 || effectType == 3 || effectType == 4
                    || (effectType == 10 && "video".equals(type));
        }
        return false;
    }

    public static boolean isSupportBlur(String type) {
        type = WallpaperTypeUtils.convertWallpaperType(type);
        return isEffectImageType(type) || WallpaperTypeUtils.isVideoType(type)
                || WallpaperTypeUtils.isSensorType(type);
    }

    /**
     * Depth (2) and video depth (10) are drawn without a GL effect program.
     */
    public static boolean isUseShaderEffect(int effectId) {
        int effectType = getEffectTypeByEffectId(effectId);
        return effectType != 0 && effectType != 2 && effectType != 10;
    }

    /**
     * The theme's wallpaper carousel changes only the lock wallpaper.
     */
    public static boolean checkThemeCarousalState(Context context, int which) {
        return MiuiWallpaperManager.isLockWhich(which)
                && WallpaperAuthorityUtil.isThemeCarousalOpened(context);
    }

    public static boolean supportEffectChange(Context context, int which, String type) {
        return isSupportBlur(type) && !checkThemeCarousalState(context, which)
                && !MiuiWallpaperManagerService.getInstance().isCarouselGalleryWallpaper(which);
    }

    public static boolean isNoneEffect(int which) {
        return SystemSettingUtils.getWallpaperEffectType(which) == 0;
    }

    public static boolean isAllUseEffect() {
        MiuiWallpaperManagerService service = MiuiWallpaperManagerService.getInstance();
        return service.isAllUseEffect(service.getEffectId(WallpaperManager.FLAG_LOCK),
                service.getEffectId(WallpaperManager.FLAG_SYSTEM));
    }

    public static boolean isSameEffect() {
        return MiuiWallpaperManagerService.getInstance().isSameEffect();
    }

    /**
     * The same effect id, whatever the blur states.
     */
    public static boolean isSameEffectNotBlurState() {
        return isSameEffect();
    }

    public static boolean isSameBlurState() {
        return MiuiWallpaperManagerService.getInstance().isSameBlurState();
    }

    public static boolean isSameEffectAndBlur() {
        return isSameEffect() && isSameBlurState();
    }

    /**
     * Home and lock are drawn as one continuous image surface when both use a shader effect, on
     * Android V and later, on a high-end phone (the devices that run the glass animations).
     */
    public static boolean isCanBeSeeStreaming() {
        return SystemBuildUtil.IS_ANDROID_V_AT_LEAST && SystemSettingUtils.isDeviceSupportGlassAnim()
                && isAllUseEffect();
    }

    /**
     * Image types that can carry an effect; super-save mode's black image cannot.
     */
    private static boolean isEffectImageType(String type) {
        return WallpaperTypeUtils.isImageType(type) && !"super_save_power".equals(type);
    }
}
