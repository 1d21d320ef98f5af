/*
 * Holds one wallpaper slot's state, keyed by which, as a mutable value object. It stores the
 * current wallpaper's type, component, files, colors, blur, effect, matting, clock, bitmap size,
 * linkage and doodle settings, next to a set of earlier values in the fields prefixed last. The
 * constructor takes a value for each field at once and copies the path list and the two maps into
 * containers the object owns, and copy() rebuilds an instance the same way. Path and color lookups
 * choose between light and dark variants by wallpaper type, and fall back to an all-black color
 * set when no primary colors are stored.
 */
package com.miui.miwallpaper.server;

import android.app.WallpaperColors;
import android.content.ComponentName;
import android.graphics.Color;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.utils.SuperWallpaperUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiuiWallpaperData {
    /**
     * Three black colors, returned by getPrimaryColors when nothing is stored and by the
     * dark-aware overload when a dark look is forced.
     */
    public static WallpaperColors DARK_WALLPAPER_COLOR = new WallpaperColors(
            Color.valueOf(Color.BLACK), Color.valueOf(Color.BLACK), Color.valueOf(Color.BLACK));
    private final int which;
    private final String wallpaperType;
    /**
     * No setter writes any field prefixed last; those values change only by building a new
     * instance through the constructor or copy().
     */
    private final String lastWallpaperType;
    private final ComponentName component;
    private final ComponentName lastComponent;
    private boolean carousel;
    /**
     * For the dark and super_wallpaper types, getWallpaperPath treats the first entry as the light
     * variant and the last as the dark one; for other types only the last entry is used.
     */
    private final List<String> wallpaperPaths = new ArrayList<>();
    private WallpaperColors primaryColors;
    private int blurColors;
    /**
     * Both part maps are owned by this object; their setters merge into them rather than replacing
     * them.
     */
    private final Map<String, Integer> partIsDeep = new HashMap<>();
    private final Map<String, Map<String, Integer>> partPalette = new HashMap<>();
    private final String content;
    private final boolean loop;
    private String pendingPackage;
    private final String lastPendingPkg;
    private final boolean supportDark;
    private boolean blurState;
    private int effectId;
    private final int lastEffectId;
    private boolean supportMatting;
    private boolean lastSupportMatting;
    private final boolean lastBlurState;
    private String clockStyleType;
    /**
     * Held and returned as the same array reference, so a caller's later writes to the array show
     * up here and in any copy().
     */
    private int [] clockTypeInfo;
    private boolean isWallpaperWideColor;
    private final boolean lastSupportDark;
    private int originBitmapWidth;
    private int originBitmapHeight;
    private final LinkageVideoParam linkageVideoParam;
    private final LinkageVideoParam lastLinkageVideoParam;
    private boolean doodleEnable;
    private final boolean doodleLastEnable;
    private int allKeyFrame;
    private final int lastAllKeyFrame;

    /**
     * paths, partIsDeep and partPalette must be non-null, because ArrayList.addAll and
     * HashMap.putAll throw on null. Their entries are copied into new containers, but the inner
     * maps of partPalette, the clockTypeInfo array and the LinkageVideoParam objects are kept by
     * reference.
     */
    public MiuiWallpaperData(int which, String type, String lastType, ComponentName component,
          ComponentName lastComponent, WallpaperColors colors, List<String> paths,
          String content, boolean loop, boolean carousel, int blurColors, String cmpPkg,
          String lastPendingPkg, boolean supportDark, boolean lastSupportDark,
          Map<String, Integer> partIsDeep, Map<String, Map<String, Integer>> partPalette,
          boolean blurState, int effectId, int lastEffectId, boolean supportMatting,
          boolean lastSupportMatting, boolean lastBlurState, String clockStyleType,
          int[] clockTypeInfo, boolean isWallpaperWideColor, int originBitmapWidth,
          int originBitmapHeight, LinkageVideoParam linkageVideoParam, LinkageVideoParam lastLinkageVideoParam,
          boolean doodleEnable, boolean doodleLastEnable, int allKeyFrame, int lastAllKeyFrame) {
        this.which = which;
        this.wallpaperType = type;
        this.lastWallpaperType = lastType;
        this.component = component;
        this.lastComponent = lastComponent;
        this.content = content;
        this.loop = loop;
        this.carousel = carousel;
        this.lastSupportDark = lastSupportDark;
        this.wallpaperPaths.addAll(paths);
        this.primaryColors = colors;
        this.blurColors = blurColors;
        this.pendingPackage = cmpPkg;
        this.lastPendingPkg = lastPendingPkg;
        this.supportDark = supportDark;
        this.partIsDeep.putAll(partIsDeep);
        this.partPalette.putAll(partPalette);
        this.blurState = blurState;
        this.effectId = effectId;
        this.lastEffectId = lastEffectId;
        this.supportMatting = supportMatting;
        this.lastSupportMatting = lastSupportMatting;
        this.lastBlurState = lastBlurState;
        this.clockStyleType = clockStyleType;
        this.clockTypeInfo = clockTypeInfo;
        this.isWallpaperWideColor = isWallpaperWideColor;
        this.originBitmapWidth = originBitmapWidth;
        this.originBitmapHeight = originBitmapHeight;
        this.linkageVideoParam = linkageVideoParam;
        this.lastLinkageVideoParam = lastLinkageVideoParam;
        this.doodleEnable = doodleEnable;
        this.doodleLastEnable = doodleLastEnable;
        this.allKeyFrame = allKeyFrame;
        this.lastAllKeyFrame = lastAllKeyFrame;
    }

    public int getWhich() {
        return which;
    }

    public String getWallpaperType() {
        return wallpaperType;
    }

    /**
     * Delegates the mapping of the raw type string to WallpaperTypeUtils; the stored type itself
     * is left unchanged.
     */
    public String getConvertedWallpaperType() {
        return WallpaperTypeUtils.convertWallpaperType(wallpaperType);
    }

    public String getLastWallpaperType() {
        return lastWallpaperType;
    }

    public ComponentName getComponent() {
        return component;
    }

    public ComponentName getLastComponent() {
        return lastComponent;
    }

    public String getContent() {
        return content;
    }

    public boolean getLoop() {
        return loop;
    }

    public boolean getCarousel() {
        return carousel;
    }

    public void setCarousel(boolean carousel) {
        this.carousel = carousel;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object's paths.
     */
    public List<String> getWallpaperPaths() {
        return wallpaperPaths;
    }

    /**
     * Returns "" when no paths are stored. For time-based super wallpapers the isDark argument is
     * replaced by a live query, so the caller's value has no effect in that case.
     */
    public String getWallpaperPath(boolean isDark) {
        String path = "";
        ComponentName component = getComponent();
        // Only a super_wallpaper whose component is in the time list takes its dark state from the
        // current time rather than from the caller.
        if ("super_wallpaper".equals(wallpaperType)
                && SuperWallpaperUtils.TIME_SUPER_WALLPAPER_LIST.contains(component)) {
            isDark = SuperWallpaperUtils.queryCurrentInTimeSuperWallpaperDark(
                    MiWallpaperApplication.getInstance(),
                    getComponent());
        }
        if (!wallpaperPaths.isEmpty()) {
            if ("dark".equals(wallpaperType) ||
                    "super_wallpaper".equals(wallpaperType)) {
                // With paths [a, b], isDark false gives a and true gives b; with a single path
                // both give that same path.
                path = isDark ? wallpaperPaths.get(wallpaperPaths.size() - 1) : wallpaperPaths.get(0);
            } else {
                // Types without light and dark variants always use the most recently listed path.
                path = wallpaperPaths.get(wallpaperPaths.size() - 1);
            }
        }
        return path;
    }

    public void setPrimaryColors(WallpaperColors colors) {
        this.primaryColors = colors;
    }

    /**
     * Never returns null: a missing color set reads as DARK_WALLPAPER_COLOR.
     */
    public WallpaperColors getPrimaryColors() {
        return primaryColors == null ? DARK_WALLPAPER_COLOR : primaryColors;
    }

    /**
     * Chooses by wallpaper type whether a dark request replaces the stored colors with black.
     * Dark, super and power-saving types need only isLiveDark, gallery and image types need
     * isLiveDark and isCurrentDark together, and every other type returns the stored colors.
     */
    public WallpaperColors getPrimaryColors(boolean isLiveDark, boolean isCurrentDark) {
        // wallpaperType must be non-null here, since a switch on a null String throws
        // NullPointerException.
        switch (getWallpaperType()) {
            case "dark":
            case "super_wallpaper":
            case "super_save_power":
                return isLiveDark ? DARK_WALLPAPER_COLOR : getPrimaryColors();
            case "gallery":
            case "image":
                // Example: isLiveDark true with isCurrentDark false still returns the stored
                // colors for an image wallpaper.
                return isLiveDark && isCurrentDark ? DARK_WALLPAPER_COLOR : getPrimaryColors();
            default:
                return getPrimaryColors();
        }
    }

    public void setWallpaperBlurColors(int blurColors) {
        this.blurColors = blurColors;
    }

    public int getWallpaperBlurColors() {
        return blurColors;
    }

    /**
     * Merges: keys already present but absent from partDeep keep their old values, and keys
     * present in both take the new value.
     */
    public void setPartIsDeep(Map<String, Integer> partDeep) {
        partIsDeep.putAll(partDeep);
    }

    public Map<String, Integer> getPartIsDeep() {
        return partIsDeep;
    }

    public void setPartPalette(Map<String, Map<String, Integer>> partPalette) {
        this.partPalette.putAll(partPalette);
    }

    public Map<String, Map<String, Integer>> getPartPalette() {
        return partPalette;
    }

    public String getPendingPackage() {
        return pendingPackage;
    }

    /**
     * Maps a null stored package to "", so callers can compare the result without a null check.
     */
    public String getLastPendingPkg() {
        return lastPendingPkg == null ? "" : lastPendingPkg;
    }

    public boolean isSupportDark() {
        return supportDark;
    }

    public boolean isLastSupportDark() {
        return lastSupportDark;
    }


    public boolean getBlurState() {
        return blurState;
    }

    public int getEffectId() {
        return effectId;
    }

    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    public int getLastEffectId() {
        return lastEffectId;
    }

    public void setBlurState(boolean openState) {
        blurState = openState;
    }

    public void setSupportMatting(boolean mattingState) {
        supportMatting = mattingState;
    }

    public boolean getSupportMatting() {
        return supportMatting;
    }

    public boolean getLastSupportMatting() {
        return lastSupportMatting;
    }

    public boolean getLastBlurState() {
        return lastBlurState;
    }

    public String getClockStyleType() {
        return clockStyleType;
    }

    public void setClockStyleType(String clockStyleType) {
        this.clockStyleType = clockStyleType;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getClockTypeInfo() {
        return clockTypeInfo;
    }

    public void setClockTypeInfo(int[] clockTypeInfo) {
        this.clockTypeInfo = clockTypeInfo;
    }

    public boolean getWallpaperWideColor() {
        return isWallpaperWideColor;
    }

    public void setWallpaperWideColor(boolean value) {
        this.isWallpaperWideColor = value;
    }

    public int getOriginBitmapWidth() {
        return originBitmapWidth;
    }

    public void setOriginBitmapWidth(int originBitmapWidth) {
        this.originBitmapWidth = originBitmapWidth;
    }

    public int getOriginBitmapHeight() {
        return originBitmapHeight;
    }

    public void setOriginBitmapHeight(int originBitmapHeight) {
        this.originBitmapHeight = originBitmapHeight;
    }

    public void setPendingPackage(String pendingPackage) {
        this.pendingPackage = pendingPackage;
    }

    public LinkageVideoParam getLinkageVideoParam() {
        return linkageVideoParam;
    }

    public LinkageVideoParam getLastLinkageVideoParam() {
        return lastLinkageVideoParam;
    }

    public boolean isDoodleEnable() {
        return doodleEnable;
    }

    public boolean isDoodleLastEnable() {
        return doodleLastEnable;
    }

    public void setAllKeyFrame(int frame) {
        this.allKeyFrame = frame;
    }

    public int getAllKeyFrame() {
        return allKeyFrame;
    }

    public int getLastAllKeyFrame() {
        return lastAllKeyFrame;
    }
    /**
     * Builds a new instance through the constructor, so the path list and the outer maps are fresh
     * containers, while the arrays, inner palette maps and linkage params stay shared with this
     * object.
     */
    public MiuiWallpaperData copy() {
        return new MiuiWallpaperData(which, wallpaperType, lastWallpaperType, component,
                lastComponent, primaryColors, wallpaperPaths, content, loop, carousel, blurColors, pendingPackage,
                lastPendingPkg, supportDark, lastSupportDark, partIsDeep, partPalette, blurState,
                effectId, lastEffectId, supportMatting, lastSupportMatting, lastBlurState, clockStyleType,
                clockTypeInfo, isWallpaperWideColor, originBitmapWidth, originBitmapHeight, linkageVideoParam,
                lastLinkageVideoParam, doodleEnable, doodleLastEnable, allKeyFrame, lastAllKeyFrame);
    }

    @Override
    public String toString() {
        String baseSting = "MiuiWallpaperData{" +
                "which=" + which +
                ", wallpaperType='" + wallpaperType + '\'' +
                ", lastWallpaperType='" + lastWallpaperType + '\'' +
                ", component=" + component +
                ", lastComponent=" + lastComponent +
                ", loop=" + loop +
                ", carousel=" + carousel +
                ", wallpaperPaths=" + wallpaperPaths +
                ", primaryColors=" + primaryColors +
                ", blurColors=" + blurColors +
                ", partIsDeep =" + partIsDeep +
                ", blurState=" + blurState +
                ", effectId=" + effectId +
                ", lastEffectId=" + lastEffectId +
                ", supportMatting=" + supportMatting +
                ", lastSupportMatting=" + lastSupportMatting +
                ", lastBlurState=" + lastBlurState +
                ", supportDark=" + supportDark +
                ", clockStyleType=" + clockStyleType +
                ", clockTypeInfo=" + Arrays.toString(clockTypeInfo) +
                ", isWallpaperWideColor=" + isWallpaperWideColor +
                ", lastSupportDark=" + lastSupportDark +
                ", originBitmapWidth=" + originBitmapWidth +
                ", originBitmapHeight=" + originBitmapHeight +
                ", doodle=" + doodleEnable +
                ", doodleLast=" + doodleLastEnable +
                ", allKeyFrame=" + allKeyFrame +
                ", lastAllKeyFrame=" + lastAllKeyFrame +
                ", pendingPackage=" + pendingPackage +
                ", lastPkg=" + lastPendingPkg;
        // The linkage parameters are printed only for the linkage_video type.
        if ("linkage_video".equals(wallpaperType)) {
            baseSting += ", linkageParam=" + linkageVideoParam;
        }

        return baseSting + '}';
    }
}
