package com.miui.miwallpaper.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.material.utils.MiuiWallpaperColors;
import com.miui.miwallpaper.material.utils.PartRectColorUtils;
import com.miui.miwallpaper.utils.LogXKt;

import java.util.HashMap;
import java.util.Map;

/**
 * Colour palettes and "is deep" (dark) flags of a wallpaper, or of parts of it, for the cards
 * and text drawn over it.
 */
public class MiuiColorScheme {
    private static final String TAG = "MiuiWallpaper-MiuiColorScheme";

    /**
     * "primary", "secondary" and "tertiary"; empty without colours.
     */
    public static Map<String, Integer> generatePalette(MiuiWallpaperColors colors) {
        Map<String, Integer> palette = new HashMap<>();
        if (colors == null) {
            return palette;
        }
        palette.put("primary", colors.getPrimaryColor());
        palette.put("secondary", colors.getSecondaryColor());
        palette.put("tertiary", colors.getTertiaryColor());
        return palette;
    }

    public static Map<String, Integer> getMiuiWallpaperPalette(String key, Bitmap bitmap, Rect rect) {
        LogXKt.d(TAG, "getMiuiWallpaperPalette " + key + " rect=" + rect);
        return getMiuiWallpaperPalette(bitmap, rect);
    }

    /**
     * Palette of the part inside rect, or of the whole bitmap for a null rect.
     */
    public static Map<String, Integer> getMiuiWallpaperPalette(Bitmap bitmap, Rect rect) {
        return generatePalette(MiuiWallpaperColors.fromBitmap(bitmap, rect));
    }

    /**
     * Whether the whole wallpaper is dark (callers pass false for the second argument).
     */
    public static boolean getIsDeepWallpaper(Bitmap bitmap, boolean dimmed) {
        return isDeep(bitmap, null);
    }

    /**
     * 1 for each part that is dark, else 0.
     */
    public static Map<String, Integer> getIsDeepWallpaperMap(Bitmap bitmap, Map<String, Rect> partRects) {
        Map<String, Integer> isDeepMap = new HashMap<>();
        for (Map.Entry<String, Rect> entry : partRects.entrySet()) {
            isDeepMap.put(entry.getKey(), isDeep(bitmap, entry.getValue()) ? 1 : 0);
        }
        return isDeepMap;
    }

    /**
     * The same for the parts that the lock screen template covers on the screen of which.
     */
    public static Map<String, Integer> getIsDeepWallpaperMap(Context context, int which, Bitmap bitmap,
            String clockStyleType, int[] clockTypeInfo) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new HashMap<>();
        }
        return getIsDeepWallpaperMap(bitmap, PartRectColorUtils.getPartScreenRectUtils(context,
                clockStyleType, clockTypeInfo, bitmap.getWidth(), bitmap.getHeight(), which));
    }

    private static boolean isDeep(Bitmap bitmap, Rect rect) {
        MiuiWallpaperColors colors = MiuiWallpaperColors.fromBitmap(bitmap, rect);
        return colors != null && colors.isDeep();
    }
}
