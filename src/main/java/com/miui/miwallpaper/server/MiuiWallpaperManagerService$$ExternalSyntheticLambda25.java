/*
 * Holds the arguments of one setWallpaper call on MiuiWallpaperManagerService as a Function. When
 * apply runs, it passes them, together with the Integer it receives, to the service method named
 * for setWallpaper. The captured list, map and array are the caller's own references, not copies,
 * so changes made to them before apply runs are seen by the service.
 */
package com.miui.miwallpaper.server;

import android.content.ComponentName;

import com.miui.miwallpaper.linkage.LinkageVideoParam;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class MiuiWallpaperManagerService$$ExternalSyntheticLambda25 implements Function {
    /**
     * The target instance; every apply call goes to this same service.
     */
    public final MiuiWallpaperManagerService service;
    public final int which;
    public final String type;
    public final int effectId;
    public final String content;
    public final ComponentName component;
    public final boolean loop;
    public final boolean carousel;
    public final List paths;
    public final Map partIsDeep;
    public final String pendingPackage;
    public final boolean supportDark;
    public final boolean supportMatting;
    public final String clockStyleType;
    public final int[] clockTypeInfo;
    public final int originBitmapWidth;
    public final int originBitmapHeight;
    public final LinkageVideoParam linkageVideoParam;
    public final boolean doodleEnable;
    public final int allKeyFrame;

    public MiuiWallpaperManagerService$$ExternalSyntheticLambda25(MiuiWallpaperManagerService service, int which,
            String type, int effectId, String content, ComponentName component, boolean loop, boolean carousel,
            List paths, Map partIsDeep, String pendingPackage, boolean supportDark, boolean supportMatting,
            String clockStyleType, int[] clockTypeInfo, int originBitmapWidth, int originBitmapHeight,
            LinkageVideoParam linkageVideoParam, boolean doodleEnable, int allKeyFrame) {
        this.service = service;
        this.which = which;
        this.type = type;
        this.effectId = effectId;
        this.content = content;
        this.component = component;
        this.loop = loop;
        this.carousel = carousel;
        this.paths = paths;
        this.partIsDeep = partIsDeep;
        this.pendingPackage = pendingPackage;
        this.supportDark = supportDark;
        this.supportMatting = supportMatting;
        this.clockStyleType = clockStyleType;
        this.clockTypeInfo = clockTypeInfo;
        this.originBitmapWidth = originBitmapWidth;
        this.originBitmapHeight = originBitmapHeight;
        this.linkageVideoParam = linkageVideoParam;
        this.doodleEnable = doodleEnable;
        this.allKeyFrame = allKeyFrame;
    }

    /**
     * The input must be an Integer or null, because it is cast before the call. The method's
     * return value is passed back unchanged as this Function's result.
     */
    @Override // java.util.function.Function
    public final Object apply(Object value) {
        return this.service._lambda$setWallpaper$1$com_miui_miwallpaper_server_MiuiWallpaperManagerService(
                this.which, this.type, this.effectId, this.content, this.component, this.loop, this.carousel,
                this.paths, this.partIsDeep, this.pendingPackage, this.supportDark, this.supportMatting,
                this.clockStyleType, this.clockTypeInfo, this.originBitmapWidth, this.originBitmapHeight,
                this.linkageVideoParam, this.doodleEnable, this.allKeyFrame, (Integer) value);
    }
}
