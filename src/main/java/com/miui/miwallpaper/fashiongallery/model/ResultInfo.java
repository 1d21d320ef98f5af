/*
 * Result data: preview and dialog component names plus a list of WallpaperInfo, held as public
 * fields.
 */
package com.miui.miwallpaper.fashiongallery.model;

import java.util.List;

public class ResultInfo {
    public String previewComponent;
    public String dialogComponent;
    public List<WallpaperInfo> wallpaperInfos;

    @Override
    public String toString() {
        return "ResultInfo [previewComponent=" + previewComponent + ", dialogComponent=" + dialogComponent
                + ", wallpaperInfos=" + wallpaperInfos + "]";
    }
}
