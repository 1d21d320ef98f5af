/*
 * Request data: a mode, the current and listed WallpaperInfo entries, a needLast flag and a
 * package name, held as public fields.
 */
package com.miui.miwallpaper.fashiongallery.model;

import java.util.List;

public class RequestInfo {
    public int mode;
    public WallpaperInfo currentWallpaperInfo;
    public boolean needLast;
    public List<WallpaperInfo> wallpaperInfos;
    public String packageName;

    @Override
    public String toString() {
        // The log string shows every field; the nested objects come from their own toString.
        return "RequestInfo [mode=" + mode + ", currentWallpaperInfo=" + currentWallpaperInfo + ", needLast=" + needLast
                + ", wallpaperInfos=" + wallpaperInfos + ", packageName=" + packageName + "]";
    }
}
